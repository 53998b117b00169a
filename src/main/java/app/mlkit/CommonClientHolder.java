/*
 * Holds the given ML Kit options together with a client obtained from zztd.zzb under the name
 * "common".
 */
package app.mlkit;

import com.google.android.gms.internal.mlkit_common.zzss;
import com.google.android.gms.internal.mlkit_common.zztd;

import app.mlkit.config.MlKitOptions;

public final class CommonClientHolder {

    public final MlKitOptions options;
    public final zzss commonClient;

    public CommonClientHolder(MlKitOptions mlKitOptions) {
        zzss client = zztd.zzb("common");
        options = mlKitOptions;
        commonClient = client;
    }
}
