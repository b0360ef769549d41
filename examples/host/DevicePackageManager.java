package host;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager, comparing two uids' signatures as the device does (Robolectric's
 * own answers that every two uids match): by the signatures of the first package of each uid.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int checkSignatures(int uid1, int uid2) {
        // Only the first package of each uid is compared.
        String[] first = getPackagesForUid(uid1);
        String[] second = getPackagesForUid(uid2);
        if (first == null || second == null) {
            // A uid with no packages cannot be compared.
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        return checkSignatures(first[0], second[0]);
    }
}
