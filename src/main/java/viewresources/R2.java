/*
 * Holds int constants grouped in nested classes that cannot be instantiated. The styleable class
 * pairs one 13-entry array with the names b to n, which count 0 to 12 as positions into it.
 */
package viewresources;

public final class R2 {
    private R2() {
    }

    public static final class attr {
        public static final int a = 2130968726;
        public static final int b = 2130968727;
        public static final int c = 2130968728;
        public static final int d = 2130968730;
        public static final int e = 2130968731;
        public static final int f = 2130968732;
        public static final int g = 2130968733;
        public static final int h = 2130968893;
        public static final int i = 2130968894;
        public static final int j = 2130968896;
        public static final int k = 2130968897;
        public static final int l = 2130968899;

        private attr() {
        }
    }

    public static final class bool {
        public static final int a = 2131099691;
        public static final int b = 2131099692;
        public static final int c = 2131099693;
        public static final int d = 2131099694;

        private bool() {
        }
    }

    public static final class dimen {
        public static final int a = 2131165267;
        public static final int b = 2131165268;
        public static final int c = 2131165269;

        private dimen() {
        }
    }

    public static final class plurals {
        public static final int a = 2131820560;
        public static final int b = 2131820827;
        public static final int c = 2131820828;
        public static final int d = 2131820829;

        private plurals() {
        }
    }

    public static final class styleable {
        /**
         * The first two entries equal no attr field here. The next 11 entries equal attr.a to
         * attr.l in order, except attr.g, which does not appear. The entries rise in value.
         */
        public static final int[] a = new int[]{16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968893, 2130968894, 2130968896, 2130968897, 2130968899};
        public static final int b = 0;
        public static final int c = 1;
        public static final int d = 2;
        public static final int e = 3;
        public static final int f = 4;
        public static final int g = 5;
        /**
         * For example, h is 6, and a[6] is 2130968732, the same value as attr.f.
         */
        public static final int h = 6;
        public static final int i = 7;
        public static final int j = 8;
        public static final int k = 9;
        public static final int l = 10;
        public static final int m = 11;
        public static final int n = 12;

        private styleable() {
        }
    }
}
