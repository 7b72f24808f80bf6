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
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the in-host tests (each public void test*() method of the classes named *InHost in this
 * fragment) on the UI thread of the running workbench, prints a line per result and the totals,
 * then closes the workbench.
 */
public class HostTestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        Display display = PlatformUI.getWorkbench().getDisplay();
        int passed = 0;
        int failed = 0;
        for (Method m : findTests()) {
            String name = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            Throwable[] error = new Throwable[1];
            display.syncExec(() -> {
                try {
                    m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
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
        display.asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private static List<Method> findTests() {
        List<Method> tests = new ArrayList<>();
        Enumeration<URL> entries = LiClipseEditorPlugin.getDefault().getBundle().findEntries("/", "*InHost.class",
                true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            String className = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            try {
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
        Collections.sort(tests, Comparator.comparing((Method m) -> m.getDeclaringClass().getName())
                .thenComparing(Method::getName));
        return tests;
    }

    /**
     * Runs the UI event loop until the condition holds; fails after the given time.
     */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void check(boolean condition, String msg) {
        if (!condition) {
            throw new AssertionError(msg);
        }
    }

    public static void checkEquals(Object expected, Object actual) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new AssertionError("Expected: " + expected + " but was: " + actual);
        }
    }

    /**
     * @return the first control of the given class under the composite whose text (if any) is as given
     * (null matches any).
     */
    public static <T extends Control> T find(Composite parent, Class<T> cls, String text) {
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
            return (String) c.getClass().getMethod("getText").invoke(c);
        } catch (Exception e) {
            return null;
        }
    }
}
