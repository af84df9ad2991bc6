// Stand-in for media3's renderers factory: configuration that the player stand-in ignores.
package M;

import android.content.Context;

public final class e_2 {
    public e_2(Context context) {
    }

    /**
     * Both settings are dropped here, whereas media3's factory applies them to the renderers it
     * creates.
     */
    public e_2 o(boolean enabled) {
        return this;
    }

    public e_2 p(int mode) {
        return this;
    }
}
