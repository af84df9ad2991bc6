// Stand-in for Play in-app update's AppUpdateOptions.
package d1;

public final class d_2 {
    /**
     * The update type is dropped, so the built options carry nothing.
     */
    public static a_2 d(int updateType) {
        return new a_2();
    }

    public static final class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
