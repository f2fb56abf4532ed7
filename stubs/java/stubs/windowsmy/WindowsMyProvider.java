package stubs.windowsmy;

import java.security.Provider;

/**
 * Stand-in for the JDK provider "SunMSCAPI" of Windows, which is missing on other systems: its "Windows-MY"
 * key store (the user's certificate store) is read from a PKCS#12 file, see {@link WindowsMyKeyStore}.
 * Tests register it with Security.addProvider; a program started with
 * -Djava.security.properties=stubs/windows-my.security gets it from the JDK's provider list.
 * It uses java.base only.
 */
public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("SunMSCAPI", "17", "Stand-in for SunMSCAPI: Windows-MY read from a PKCS#12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}
