package game;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: it starts game.GameMIDlet headless at 176x208 with the
 * descriptor game.jad, as run.sh does, and loads the test class through the MIDlet's class loader,
 * so the test sees the classes and statics of the running game.
 */
public class Emulator extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public Emulator(Class<?> testClass) throws Exception {
        super(boot().loadClass(testClass.getName()));
    }

    private static synchronized ClassLoader boot() throws Exception {
        if (loader == null) {
            // the emulator ends the JVM when the MIDlet is destroyed; the tests need it alive until they end
            System.setSecurityManager(new SecurityManager() {
                public void checkExit(int status) {
                    if (!"main".equals(Thread.currentThread().getName())) {
                        throw new SecurityException("exit " + status);
                    }
                }

                public void checkPermission(java.security.Permission p) {
                }
            });
            Headless.main(new String[] {"--resizableDevice", "176", "208", "--propertiesjad", "game.jad", "game.GameMIDlet"});
            MIDlet midlet;
            while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
                Thread.sleep(20);
            }
            loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.runner.RunWith", "game.Emulator"};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
        }
        return loader;
    }
}
