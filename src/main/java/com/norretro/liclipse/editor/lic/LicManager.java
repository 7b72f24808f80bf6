/*
 * Loads a license text from up to three candidate files, decodes it into fields, checks its RSA
 * signature and version rules, and records the result in licenseValid and invalidMsg.
 * checkLicenseIsValid runs the load, then either starts a CheckRegistered thread on the first call
 * or interrupts the existing one. Each load first clears the license preferences and writes them
 * back only when a file passes every check, so the store reflects the last successful validation.
 * saveLicenseToBundle writes the same text to every candidate location, in the order bundle state
 * location, install location, user directory, which is also the load order.
 */
package com.norretro.liclipse.editor.lic;

import com.norretro.liclipse.editor.LiClipseEditorPlugin;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.FastStringBuffer;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Responsible for managing license requests. A thread started on checkLicenseIsValid should be used to
 * notify the user later on whether the license is registered or not.
 */
public class LicManager {

    private static final String LICENSE_FILENAME = "liclipse.license";

    /**
     * Reset to false at the start of every load and set to true only when a candidate file
     * validates; getLicenseValid and checkLicenseIsValidOnce read it.
     */
    private boolean licenseValid;
    /**
     * Null after a successful load, otherwise the error text of the most recent load.
     */
    private String invalidMsg;

    public boolean getLicenseValid() {
        return licenseValid;
    }

    public String getInvalidMsg() {
        return invalidMsg;
    }

    /**
     * Created lazily under lock, so concurrent callers create at most one notifier thread; lock
     * guards only this field.
     */
    private CheckRegistered notifier;
    private final Object lock = new Object();

    /**
     * Loads the license and starts (or wakes up) the thread which notifies about the registration status.
     */
    public String checkLicenseIsValid() {
        // The load runs before taking the lock; only the start-or-interrupt decision is
        // serialized.
        String result = tryToLoadLicenseAndReturnErrors();
        synchronized (lock) {
            if (notifier == null) {
                notifier = new CheckRegistered();
                notifier.start();
            } else {
                // Later calls interrupt the existing thread instead of starting another, so only
                // one notifier is ever created.
                notifier.interrupt();
            }
        }
        return result;
    }

    /**
     * Set after the first call even when the license is invalid, so later calls return the cached
     * licenseValid without reloading.
     */
    private boolean checkedValidOnce = false;

    public boolean checkLicenseIsValidOnce() {
        if (!checkedValidOnce) {
            checkLicenseIsValid();
            checkedValidOnce = true;
        }
        return licenseValid;
    }

    /**
     * Writes the text to each candidate location; a failure on one file does not stop the others,
     * and the outer catch logs errors raised while building the location list, in which case
     * nothing is written.
     */
    public void saveLicenseToBundle(String data) {
        try {
            File[] possibleLicenseLocations = getPossibleLicenseLocations();
            for (int i = 0; i < possibleLicenseLocations.length; i++) {
                File file = possibleLicenseLocations[i];
                try {
                    FileUtils.writeStrToFile(data, file);
                } catch (Exception e) {
                    // ignore failure on the install location (the user may not be able to write on it)
                    if (i != 1) {
                        // Index 1 is the install location, whose write failures are not logged.
                        Log.log(e);
                    }
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Resolves to the plugin bundle's state location with the license file name appended.
     */
    private IPath getLicensePathInBundle() {
        // Try to get it from inside the bundle state location
        Bundle bundle = Platform.getBundle("com.norretro.liclipse.editor");
        IPath path = Platform.getStateLocation(bundle);
        path = path.addTrailingSeparator();
        path = path.append(LICENSE_FILENAME);
        return path;
    }

    /**
     * Returns the .liclipse folder under user.home, creating it when absent; null when user.home
     * is unset or not a directory, or when an error is logged.
     */
    public static File getLiClipseUserDir() {
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            try {
                File f = new File(userHome);
                if (f.isDirectory()) {
                    f = new File(f, ".liclipse");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    return f;
                }
            } catch (Throwable e) {
                Log.log(e);
            }
        }
        return null;
    }

    /**
     * Order matters: loading accepts the first file that validates, and saving treats index 1
     * specially.
     */
    private File[] getPossibleLicenseLocations() {
        // Try to get it from inside the bundle location
        IPath path = this.getLicensePathInBundle();
        File licenseFileInBundle = path.toFile();

        // Try to get it from the installation location.
        Location configurationLocation = Platform.getInstallLocation();
        URL url = configurationLocation.getURL();

        File installLocation = new File(url.getPath());
        File licenseFileInInstallLocation = new File(installLocation, LICENSE_FILENAME);

        // Finally, get it in the user path.
        File liClipseUserDir = getLiClipseUserDir();
        // When the user dir is null, File with a null parent yields just the relative file name.
        File licenseLocationInUserDir = new File(liClipseUserDir, LICENSE_FILENAME);

        return new File[] { licenseFileInBundle, licenseFileInInstallLocation, licenseLocationInUserDir };
    }

    /**
     * @return null if the license is valid, otherwise an error message.
     */
    private String tryToLoadLicenseAndReturnErrors() {
        // Funnels every load through here so invalidMsg always matches the latest result.
        String msg = tryToLoadLicenseAndReturnErrorsDoNotUseDirectly();
        this.invalidMsg = msg;
        return msg;
    }

    /**
     * Scans the candidates in order and stops at the first one that validates; files that do not
     * exist are skipped, and read or validation errors are collected, keeping only the first.
     */
    private String tryToLoadLicenseAndReturnErrorsDoNotUseDirectly() {
        File[] possibleLicenseLocations = getPossibleLicenseLocations();
        // Cleared before the scan so any failure leaves it false.
        licenseValid = false;
        try {

            File foundFile = null;
            Throwable firstError = null;

            for (File file : possibleLicenseLocations) {
                try {
                    if (!file.exists()) {
                        continue;
                    }
                } catch (Exception e1) {
                    continue;
                }

                try {
                    // Assigned before reading, so it records that some file existed even if
                    // reading it then fails.
                    foundFile = file;

                    String encLicense = FileUtils.getFileContents(foundFile);
                    if (isLicenseValid(encLicense)) {
                        licenseValid = true;
                        return null;
                    }
                } catch (Throwable e) {
                    if (firstError == null) {
                        firstError = e;
                    }

                }

            }
            if (firstError != null) {
                // The error of the earliest existing file that failed is reported, even if later
                // files also failed.
                return firstError.getMessage();
            } else {
                if (foundFile == null) {
                    // Lists the three searched paths, one per line.
                    String ret = StringUtils.format("Could not find license file. Searched at:\n%s\n%s\n%s.",
                            possibleLicenseLocations);
                    return ret;
                }
                return null;
            }
        } catch (Throwable e) {
            return e.getMessage();
        }
    }

    /**
     * Strips optional start and end markers, then reads the newer format, base64-encoded JSON with
     * signature, info and version, falling back to the older plain "info: ... signature: ..."
     * layout with version "1". The info part is itself base64 and holds lines such as "Type:
     * LiClipse", which become the entry type to LiClipse. Returns an empty map when the signature
     * or info is empty.
     */
    private Map<String, String> extractLicenseInfo(String encLicense) {
        // startI points just past the start marker, so the substring keeps only the text between
        // the markers.
        int startI = encLicense.indexOf("---START LICENSE---")
                + "---START LICENSE---".length();
        int endI = encLicense.indexOf("---END LICENSE---");
        if (startI != -1 && endI != -1) {
            encLicense = encLicense.substring(startI, endI);
        }

        Map<String, String> keyToVal = new HashMap<String, String>();

        FastStringBuffer signatureBuffer = new FastStringBuffer(400);
        FastStringBuffer infoBuffer = new FastStringBuffer(200);

        String licVersion;
        try {
            FastStringBuffer buf = new FastStringBuffer(encLicense, 0);
            // Whitespace is removed because the pasted base64 may be wrapped over several lines.
            buf.removeWhitespaces();

            String decodeString = Base64Coder.decodeString(buf.toString(), "utf-8");
            JsonObject newLic = JsonObject.readFrom(decodeString);
            signatureBuffer.append(newLic.get("signature").asString());
            infoBuffer.append(newLic.get("info").asString());
            // toString writes the JSON value as it appears, so a numeric version 2 gives "2", the
            // value VerifySignature tests for.
            licVersion = newLic.get("version").toString();

        } catch (Exception e) {
            //something went wrong... use previous format (kept for backward compatibility).
            String encLower = encLicense.toLowerCase();
            // Markers are found case-insensitively; info runs up to "signature:" and the signature
            // runs to the end of the text.
            int iInfo = encLower.indexOf("info:");
            int iSig = encLower.indexOf("signature:");
            signatureBuffer.append(encLicense.substring(iSig + "signature:".length(), encLicense.length()));
            infoBuffer.append(encLicense.substring(iInfo + "info:".length(), iSig));

            //1 as lic version
            licVersion = "1";
        }

        signatureBuffer.removeWhitespaces();
        infoBuffer.removeWhitespaces();

        // An empty map makes every field lookup in isLicenseValid null, so the license is
        // rejected.
        if (signatureBuffer.length() == 0 || infoBuffer.length() == 0) {
            return keyToVal;
        }
        keyToVal.put("signature", signatureBuffer.toString());
        keyToVal.put("licVersion", licVersion);

        // Keys are stored without the colon: username, email, type, version, devs, date.
        List<String> asList = Arrays.asList("username:", "email:", "type:", "version:", "devs:", "date:");
        String infoAsString = Base64Coder.decodeString(infoBuffer.toString(),
                "utf-8");
        List<String> splitInLines = StringUtils.splitInLines(infoAsString);
        int size = splitInLines.size();
        for (int i = 0; i < size; i++) {
            String line = splitInLines.get(i).trim();
            String lowerLine = line.toLowerCase();
            for (String string : asList) {
                // Prefix matching is case-insensitive and the first matching prefix wins; a
                // repeated key later in the text overwrites the earlier value.
                if (lowerLine.startsWith(string)) {
                    try {
                        String sub = line.substring(string.length()).trim();
                        String key = string.substring(0, string.length() - 1); // Remove trailing :
                        keyToVal.put(key, sub);
                    } catch (Exception e) {
                        throw new RuntimeException("Error analyzing line:" + line, e);
                    }
                    break;
                }
            }
        }
        return keyToVal;
    }

    /**
     * Never returns false: it returns true only after every check passes and otherwise throws, and
     * the caller records the exception message. All six info fields must be present; the signature
     * covers them joined in a fixed order; the type must start with liclipse; the version must be
     * perpetual, a major no lower than the running editor's, or an older major with a license date
     * within 365 days of the release date.
     */
    @SuppressWarnings("deprecation")
    private boolean isLicenseValid(String encLicense) throws Exception {

        IPreferenceStore preferenceStore = LiClipseEditorPlugin.getDefault().getPreferenceStore();

        // Clearing first means a rejected file also wipes any registration shown before.
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_USERNAME, "");
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_EMAIL, "");
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_VERSION, "");
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_DATE, "");
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_TYPE, "");
        preferenceStore.setValue(LicensePreferenceInitializer.LIC_DEVS, "");

        String name = null;
        String eMail = null;
        Map<String, String> info = extractLicenseInfo(encLicense);
        name = info.remove("username");
        eMail = info.remove("email");
        String licenseType = info.remove("type");
        String version = info.remove("version");
        String devs = info.remove("devs");
        String date = info.remove("date");
        String signature = info.remove("signature");

        if (eMail != null && name != null && version != null && licenseType != null && devs != null && date != null) {
            // For fields u, m, 3, LiClipse, 1, d the signed text is ">>u||m||3||LiClipse||1||d<<";
            // the order must match what was signed.
            String toSign = ">>"
                    + StringUtils.join(
                            "||",
                            Arrays.asList(name, eMail, version,
                                    licenseType,
                                    devs,
                                    date)) + "<<";
            // licVersion picks the signature algorithm, so the format read by extractLicenseInfo
            // must match the signature.
            if (!VerifySignature.verify(signature, toSign, info.remove("licVersion"))) {
                throw new RuntimeException("Signature invalid.");
            }

            if (!licenseType.toLowerCase().startsWith("liclipse")) {
                throw new RuntimeException("License type invalid. Expecting LiClipse license, found: " + licenseType);
            }
            // A perpetual license skips the version comparison altogether.
            if (!"perpetual".equals(version.toLowerCase())) {
                Version licVersion = Version.parseVersion(version);
                String liclipseVersionStr = LiClipseEditorPlugin.getVersion();
                Version liclipseVersion = Version.parseVersion(liclipseVersionStr);
                int licenceMajorVersion = licVersion.getMajor();
                int liclipseMajorVersion = liclipseVersion.getMajor();
                // A 3.x license on editor 4.0 gives 4 > 3 and needs the date grace below; an equal
                // or higher license major passes at once.
                if (liclipseMajorVersion > licenceMajorVersion) {
                    String msg = StringUtils
                            .format("Sorry, but the current license version (%s.x) is not valid for this version of LiClipse (%s.x)",
                                    licenceMajorVersion,
                                    liclipseMajorVersion);

                    // Starts false so an unparsable date leads to rejection.
                    boolean dateWithinAYear = false;
                    try {
                        java.util.List<String> split = StringUtils.split(date, "-");
                        int year = Integer.parseInt(split.get(0));
                        int month = Integer.parseInt(split.get(1));
                        int day = Integer.parseInt(split.get(2));

                        // The date is year-month-day with a 1-based month, while GregorianCalendar
                        // counts months from 0, hence the minus one.
                        GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month - 1, day);
                        Date licDate = gregorianCalendar.getTime();
                        Date releaseDate = LiClipseEditorPlugin.getReleaseDate();
                        long diffInMillis = releaseDate.getTime() - licDate.getTime();
                        // A license dated 300 days before the release gives 300, which is within
                        // 365 and accepted; a license dated after the release gives a negative
                        // count, which also passes.
                        long diffInDays = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                        if (diffInDays <= 365) {
                            dateWithinAYear = true;
                        } else {
                            msg += StringUtils.format(
                                    " and it was issued on %s-%s-%s (automatic upgrades to a new version are supported up to a year of the license date)",
                                    year, month, day);
                        }
                    } catch (Exception e) {
                    }

                    if (!dateWithinAYear) {
                        msg += ".";
                        throw new RuntimeException(msg);
                    }

                }
            }

            // This is ok, add it to the workspace
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_USERNAME, name);
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_EMAIL, eMail);
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_VERSION, version);
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_DATE, date);
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_TYPE, licenseType);
            preferenceStore.setValue(LicensePreferenceInitializer.LIC_DEVS, devs);

            return true;
        }
        // Reached when any of the six info fields is missing.
        throw new RuntimeException("Invalid license (unable to extract some information from it).");
    }

}
