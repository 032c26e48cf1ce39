/*
 * Holds groups of int constants, one nested final class per group, that callers read only as
 * static fields, since no class here can be instantiated. Most groups give one- or two-letter
 * names distinct large values, listed in name order rather than numeric order. The styleable group
 * links the others: its int arrays reuse many attr values, and its plain int fields form runs
 * counting up from 0 whose lengths match those arrays, so each run gives in-range positions into
 * one array. The int fields are compile-time constants, so Java copies their values into the code
 * that reads them, and that code must be rebuilt if a value here changes.
 */
package baseresources;

public final class R2 {
    /**
     * The private constructor stops anyone creating an R2, so it serves only as a namespace for
     * the nested classes. Each nested class repeats this pattern.
     */
    private R2() {
    }

    /**
     * Values rise in declaration order from a to v. Many of them reappear inside the styleable
     * arrays, so changing one here without changing the matching array entry breaks that match.
     */
    public static final class attr {
        public static final int a = 2130968621;
        public static final int b = 2130969037;
        public static final int c = 2130969038;
        public static final int d = 2130969039;
        public static final int e = 2130969040;
        public static final int f = 2130969041;
        public static final int g = 2130969077;
        public static final int h = 2130969079;
        public static final int i = 2130969080;
        public static final int j = 2130969081;
        public static final int k = 2130969082;
        public static final int l = 2130969083;
        public static final int m = 2130969084;
        public static final int n = 2130969086;
        public static final int o = 2130969087;
        public static final int p = 2130969088;
        public static final int q = 2130969191;
        public static final int r = 2130969579;
        public static final int s = 2130969585;
        public static final int t = 2130969642;
        public static final int u = 2130969653;
        public static final int v = 2130969867;

        private attr() {
        }
    }

    public static final class color {
        public static final int a = 2131100400;
        public static final int b = 2131100401;
        public static final int c = 2131100416;
        public static final int d = 2131100419;

        private color() {
        }
    }

    /**
     * Declaration order is by name, with uppercase first, but the numbers run the other way: z is
     * 2131166003, A is 2131166004 and B is 2131166005, so A and B continue the lowercase sequence.
     */
    public static final class dimen {
        public static final int A = 2131166004;
        public static final int B = 2131166005;
        public static final int a = 2131165271;
        public static final int b = 2131165272;
        public static final int c = 2131165273;
        public static final int d = 2131165274;
        public static final int e = 2131165275;
        public static final int f = 2131165276;
        public static final int g = 2131165277;
        public static final int h = 2131165361;
        public static final int i = 2131165362;
        public static final int j = 2131165363;
        public static final int k = 2131165373;
        public static final int l = 2131165374;
        public static final int m = 2131165375;
        public static final int n = 2131165991;
        public static final int o = 2131165992;
        public static final int p = 2131165993;
        public static final int q = 2131165994;
        public static final int r = 2131165995;
        public static final int s = 2131165996;
        public static final int t = 2131165997;
        public static final int u = 2131165998;
        public static final int v = 2131165999;
        public static final int w = 2131166000;
        public static final int x = 2131166001;
        public static final int y = 2131166002;
        public static final int z = 2131166003;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int a = 2131231025;
        public static final int b = 2131231026;
        public static final int c = 2131231027;
        public static final int d = 2131231028;
        public static final int e = 2131231029;
        public static final int f = 2131231030;
        public static final int g = 2131231031;
        public static final int h = 2131231032;
        public static final int i = 2131231033;
        public static final int j = 2131231034;
        public static final int k = 2131231035;
        public static final int l = 2131231036;

        private drawable() {
        }
    }

    /**
     * The single lowercase letters hold the lowest values, 2131296274 for a to 2131296299 for z.
     * The uppercase letters continue from 2131296300, and the names with a trailing 0 hold the
     * highest values. Because the fields are sorted by name, a0 to p0 sit interleaved with the
     * single letters.
     */
    public static final class id {
        public static final int A = 2131296300;
        public static final int B = 2131296301;
        public static final int C = 2131296302;
        public static final int D = 2131296303;
        public static final int E = 2131296304;
        public static final int F = 2131296305;
        public static final int G = 2131296306;
        public static final int H = 2131296317;
        public static final int I = 2131296319;
        public static final int J = 2131296320;
        public static final int K = 2131296326;
        public static final int L = 2131296327;
        public static final int M = 2131296344;
        public static final int N = 2131296354;
        public static final int O = 2131296391;
        public static final int P = 2131296431;
        public static final int Q = 2131296480;
        public static final int R = 2131296504;
        public static final int S = 2131296505;
        public static final int T = 2131296530;
        public static final int U = 2131296535;
        public static final int V = 2131296536;
        public static final int W = 2131296551;
        public static final int X = 2131296552;
        public static final int Y = 2131296635;
        public static final int Z = 2131296638;
        public static final int a = 2131296274;
        public static final int a0 = 2131296639;
        public static final int b = 2131296275;
        public static final int b0 = 2131296640;
        public static final int c = 2131296276;
        public static final int c0 = 2131296675;
        public static final int d = 2131296277;
        public static final int d0 = 2131296676;
        public static final int e = 2131296278;
        public static final int e0 = 2131296766;
        public static final int f = 2131296279;
        public static final int f0 = 2131296767;
        public static final int g = 2131296280;
        public static final int g0 = 2131296768;
        public static final int h = 2131296281;
        public static final int h0 = 2131296769;
        public static final int i = 2131296282;
        public static final int i0 = 2131296773;
        public static final int j = 2131296283;
        public static final int j0 = 2131296775;
        public static final int k = 2131296284;
        public static final int k0 = 2131296776;
        public static final int l = 2131296285;
        public static final int l0 = 2131296777;
        public static final int m = 2131296286;
        public static final int m0 = 2131296779;
        public static final int n = 2131296287;
        public static final int n0 = 2131296780;
        public static final int o = 2131296288;
        public static final int o0 = 2131296802;
        public static final int p = 2131296289;
        public static final int p0 = 2131296803;
        public static final int q = 2131296290;
        public static final int r = 2131296291;
        public static final int s = 2131296292;
        public static final int t = 2131296293;
        public static final int u = 2131296294;
        public static final int v = 2131296295;
        public static final int w = 2131296296;
        public static final int x = 2131296297;
        public static final int y = 2131296298;
        public static final int z = 2131296299;

        private id() {
        }
    }

    public static final class animator {
        public static final int a = 2131361883;

        private animator() {
        }
    }

    public static final class layout {
        public static final int a = 2131492899;
        public static final int b = 2131492980;
        public static final int c = 2131492981;
        public static final int d = 2131492982;
        public static final int e = 2131492983;
        public static final int f = 2131492984;
        public static final int g = 2131492985;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int a = 2131755309;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static final int a = 2131820993;
        public static final int b = 2131820994;
        public static final int c = 2131820995;
        public static final int d = 2131820996;
        public static final int e = 2131820997;
        public static final int f = 2131821351;
        public static final int g = 2131821352;

        private plurals() {
        }
    }

    /**
     * Holds two kinds of field: int arrays of ids, and int positions into those arrays. Each
     * array's entries rise in value from first to last.
     */
    public static final class styleable {
        /**
         * A to L count 0 to 11, one value for each of the 12 entries of z.
         */
        public static final int A = 0;
        public static final int B = 1;
        public static final int C = 2;
        public static final int D = 3;
        public static final int E = 4;
        public static final int F = 5;
        public static final int G = 6;
        public static final int H = 7;
        public static final int I = 8;
        public static final int J = 9;
        public static final int K = 10;
        public static final int L = 11;
        /**
         * N and O are 0 and 1, matching the two entries of M.
         */
        public static final int N = 0;
        public static final int O = 1;
        /**
         * Q to Z, a0 and b0 count 0 to 11 and match the 12 entries of P. b0 sits apart from this
         * run only because the fields are sorted by name, and b (0) belongs to the run for array
         * a.
         */
        public static final int Q = 0;
        public static final int R = 1;
        public static final int S = 2;
        public static final int T = 3;
        public static final int U = 4;
        public static final int V = 5;
        public static final int W = 6;
        public static final int X = 7;
        public static final int Y = 8;
        public static final int Z = 9;
        public static final int a0 = 10;
        /**
         * b to f count 0 to 4, matching the five entries of a. For example, e is 3, and a[3] is
         * 2130968621, the same value as attr.a.
         */
        public static final int b = 0;
        public static final int b0 = 11;
        public static final int c = 1;
        public static final int d = 2;
        public static final int e = 3;
        public static final int f = 4;
        /**
         * h to n count 0 to 6, matching the seven entries of g. For example, l is 4, and g[4] is
         * 2130969083, the same value as attr.l.
         */
        public static final int h = 0;
        public static final int i = 1;
        public static final int j = 2;
        public static final int k = 3;
        public static final int l = 4;
        public static final int m = 5;
        public static final int n = 6;
        /**
         * p to y count 0 to 9, matching the ten entries of o.
         */
        public static final int p = 0;
        public static final int q = 1;
        public static final int r = 2;
        public static final int s = 3;
        public static final int t = 4;
        public static final int u = 5;
        public static final int v = 6;
        public static final int w = 7;
        public static final int x = 8;
        public static final int y = 9;
        public static final int[] a = new int[]{16843173, 16843551, 16844359, 2130968621, 2130969182};
        /**
         * Positions 0 to 5 hold the values of attr.h to attr.m, in order. The last entry,
         * 2130969085, equals no attr field in this file.
         */
        public static final int[] g = new int[]{2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085};
        /**
         * Positions 5 to 9 hold the values of attr.g, attr.n, attr.o, attr.p and attr.v. For
         * example, styleable.u is 5, and o[5] is 2130969077, the same value as attr.g.
         */
        public static final int[] o = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969077, 2130969086, 2130969087, 2130969088, 2130969867};
        /**
         * None of its 12 entries equals an attr field in this file. Its positions are A to L.
         */
        public static final int[] z = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] M = new int[]{16843173, 16844052};
        /**
         * Positions 3 to 7 hold the values of attr.b to attr.f, and positions 8 to 11 hold attr.q,
         * attr.s, attr.t and attr.u. For example, styleable.T is 3 and P[3] is 2130969037, the
         * same value as attr.b.
         */
        public static final int[] P = new int[]{16842948, 16842987, 16842993, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969191, 2130969585, 2130969642, 2130969653};

        private styleable() {
        }
    }
}
