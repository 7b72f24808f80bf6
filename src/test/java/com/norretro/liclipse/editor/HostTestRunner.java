/*
 * Runs at workbench startup. It finds the test methods of this bundle's classes named *InHost,
 * runs each one on the UI thread with a fresh instance, prints a PASS or FAIL line per test and
 * the totals, then closes the workbench. The static helpers serve those tests: waitUntil pumps UI
 * events while polling, answerNativeDialog presses Return on a native dialog from a background
 * thread, and find, click and the check methods drive and assert on SWT widgets.
 */
package com.norretro.liclipse.editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Runs the in-host tests (each public void test*() method of the classes named *InHost in this
 * fragment) on the UI thread of the running workbench, prints a line per result and the totals,
 * then closes the workbench.
 */
public class HostTestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        // earlyStartup runs off the UI thread, so each test is handed to the display with
        // syncExec, and this thread waits for it to finish.
        Display display = PlatformUI.getWorkbench().getDisplay();
        int passed = 0;
        int failed = 0;
        for (Method m : findTests()) {
            String name = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            // A one-slot array because the lambda can't assign a local; a null slot after syncExec
            // means the test passed.
            Throwable[] error = new Throwable[1];
            display.syncExec(() -> {
                try {
                    // A new instance per test, so tests share no instance fields; a failure to
                    // construct is caught below and counts against that test.
                    m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    // Unwraps the exception the test threw, so the report shows the assertion
                    // rather than the reflection wrapper.
                    error[0] = e.getCause();
                } catch (Throwable e) {
                    error[0] = e;
                }
            });
            if (error[0] == null) {
                passed++;
                System.out.println("HOSTTEST PASS " + name);
            } else {
                failed++;
                System.out.println("HOSTTEST FAIL " + name + ": " + error[0]);
                error[0].printStackTrace(System.out);
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        // Queued to the UI thread; this method returns without waiting for the close.
        display.asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private static List<Method> findTests() {
        List<Method> tests = new ArrayList<>();
        Enumeration<URL> entries = LiClipseEditorPlugin.getDefault().getBundle().findEntries("/", "*InHost.class",
                true);
        // findEntries returns null when no entry matches.
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // Entry paths start at the bundle root, so "/a/b/FooInHost.class" becomes
            // "a.b.FooInHost".
            String className = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            try {
                // getMethods lists public methods, inherited ones included, which are kept if
                // named test*, parameterless and non-static.
                for (Method m : Class.forName(className).getMethods()) {
                    if (m.getName().startsWith("test") && m.getParameterCount() == 0
                            && !Modifier.isStatic(m.getModifiers())) {
                        tests.add(m);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Sorts by class then method name, so runs follow a fixed order.
        Collections.sort(tests, Comparator.comparing((Method m) -> m.getDeclaringClass().getName())
                .thenComparing(Method::getName));
        return tests;
    }

    /**
     * Runs the UI event loop until the condition holds; fails after the given time.
     */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        // Must be called on the UI thread, where Display.getCurrent is non-null.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            // readAndDispatch returns false when no event is pending; the 10 ms sleep keeps the
            // loop from spinning.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Presses Enter (with xdotool) on the native message dialog (a visible window without a title,
     * smaller than the screen) once it shows, within 15s.
     *
     * @return set to true once done.
     */
    public static AtomicBoolean answerNativeDialog() {
        AtomicBoolean answered = new AtomicBoolean();
        new Thread(() -> {
            // Gives up after 15000 ms, or earlier once answered is set.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !answered.get()) {
                try {
                    // Lists visible windows with an empty name (regex ^$) as whitespace-separated
                    // ids; empty output yields one empty string, which gets no geometry.
                    for (String id : xdotool("search", "--onlyvisible", "--name", "^$").split("\\s+")) {
                        // The trailing newline lets "HEIGHT=1\n" match even when HEIGHT is the
                        // last line of the output.
                        String geometry = id.isEmpty() ? "" : xdotool("getwindowgeometry", "--shell", id) + "\n";
                        // Skips 1-pixel-high windows and windows placed at 0,0.
                        if (geometry.contains("HEIGHT=") && !geometry.contains("HEIGHT=1\n")
                                && !geometry.contains("X=0\nY=0\n")) {
                            // The pauses give the dialog time to settle and take focus before the
                            // key is sent.
                            Thread.sleep(500);
                            xdotool("windowfocus", id);
                            Thread.sleep(300);
                            // Once set, the outer loop ends after this pass.
                            answered.set(true);
                            xdotool("key", "Return");
                            break;
                        }
                    }
                    Thread.sleep(200);
                } catch (Exception e) {
                    // Any failure ends the background thread, and the flag stays as it was.
                    throw new RuntimeException(e);
                }
            }
        }).start();
        return answered;
    }

    private static String xdotool(String... args) throws Exception {
        // List.of gives an immutable list, so it is copied before "xdotool" is put first.
        List<String> cmd = new ArrayList<>(List.of(args));
        cmd.add(0, "xdotool");
        Process p = new ProcessBuilder(cmd).start();
        // Reads all output before waitFor so the process can't stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /**
     * Opens the workbench preference dialog (not blocking) on the given page.
     */
    public static PreferenceDialog openPreferencePage(String pageId) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
        // Not blocking, so the calling test keeps running and can drive the dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * Clicks the check box or button as a user would.
     */
    public static void click(Button button) {
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            // notifyListeners doesn't change a check or radio button's state, so it is flipped
            // first, as a real click would do.
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    public static void check(boolean condition, String msg) {
        if (!condition) {
            throw new AssertionError(msg);
        }
    }

    public static void checkEquals(Object expected, Object actual) {
        // A null expected value matches only a null actual value.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new AssertionError("Expected: " + expected + " but was: " + actual);
        }
    }

    /**
     * @return the first control of the given class under the composite whose text (if any) is as given
     * (null matches any).
     */
    public static <T extends Control> T find(Composite parent, Class<T> cls, String text) {
        // Depth-first: a matching control is returned before its children are searched.
        for (Control c : parent.getChildren()) {
            if (cls.isInstance(c) && (text == null || text.equals(textOf(c)))) {
                return cls.cast(c);
            }
            if (c instanceof Composite) {
                T found = find((Composite) c, cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Control c) {
        try {
            // Reflection because getText isn't declared on Control; controls without a public
            // String getText give null, which only matches a null text.
            return (String) c.getClass().getMethod("getText").invoke(c);
        } catch (Exception e) {
            return null;
        }
    }
}
