/*
 * Holds fixed int values sorted into nested classes by kind, plus small index values and int
 * arrays in StyleableIds. No logic runs here: every class has a private constructor and public
 * static final members, read as AppResources.AttrIds.attrId0 and so on. Each plain int is a
 * compile-time constant that Java copies into the code reading it, so a changed value only reaches
 * callers that are recompiled.
 */
package app.ids;

public final class AppResources {
    /**
     * Private and empty so the holder cannot be instantiated; each nested class repeats this
     * pattern.
     */
    private AppResources() {

    }

    public static final class AttrIds {
        private AttrIds() {

        }

        /**
         * Same value as the fourth entry of styleableArrayA.
         */
        public static final int attrId0 = 2130968621;

        /**
         * attrId1 and attrId8 to attrId11 appear, in this order, as the last five entries of
         * styleableArrayO.
         */
        public static final int attrId1 = 2130969077;

        /**
         * attrId2 to attrId7 hold consecutive values, and the same six values open styleableArrayG
         * in this order.
         */
        public static final int attrId2 = 2130969079;

        public static final int attrId3 = 2130969080;

        public static final int attrId4 = 2130969081;

        public static final int attrId5 = 2130969082;

        public static final int attrId6 = 2130969083;

        public static final int attrId7 = 2130969084;

        /**
         * The value between attrId7 and attrId8 has no constant here but is the seventh entry of
         * styleableArrayG.
         */
        public static final int attrId8 = 2130969086;

        public static final int attrId9 = 2130969087;

        public static final int attrId10 = 2130969088;

        public static final int attrId11 = 2130969867;
    }

    /**
     * As in every group outside StyleableIds, values are listed in ascending order.
     */
    public static final class ColorIds {
        private ColorIds() {

        }

        public static final int colorId0 = 2131100400;

        public static final int colorId1 = 2131100401;

        public static final int colorId2 = 2131100416;

        public static final int colorId3 = 2131100419;
    }

    public static final class DimenIds {
        private DimenIds() {

        }

        /**
         * dimenId0 to dimenId6 are seven consecutive values; dimenId7 to dimenId21 form a second
         * consecutive run of fifteen.
         */
        public static final int dimenId0 = 2131165271;

        public static final int dimenId1 = 2131165272;

        public static final int dimenId2 = 2131165273;

        public static final int dimenId3 = 2131165274;

        public static final int dimenId4 = 2131165275;

        public static final int dimenId5 = 2131165276;

        public static final int dimenId6 = 2131165277;

        public static final int dimenId7 = 2131165991;

        public static final int dimenId8 = 2131165992;

        public static final int dimenId9 = 2131165993;

        public static final int dimenId10 = 2131165994;

        public static final int dimenId11 = 2131165995;

        public static final int dimenId12 = 2131165996;

        public static final int dimenId13 = 2131165997;

        public static final int dimenId14 = 2131165998;

        public static final int dimenId15 = 2131165999;

        public static final int dimenId16 = 2131166000;

        public static final int dimenId17 = 2131166001;

        public static final int dimenId18 = 2131166002;

        public static final int dimenId19 = 2131166003;

        public static final int dimenId20 = 2131166004;

        public static final int dimenId21 = 2131166005;
    }

    /**
     * Twelve consecutive values, drawableId0 to drawableId11, with no gaps.
     */
    public static final class DrawableIds {
        private DrawableIds() {

        }

        public static final int drawableId0 = 2131231025;

        public static final int drawableId1 = 2131231026;

        public static final int drawableId2 = 2131231027;

        public static final int drawableId3 = 2131231028;

        public static final int drawableId4 = 2131231029;

        public static final int drawableId5 = 2131231030;

        public static final int drawableId6 = 2131231031;

        public static final int drawableId7 = 2131231032;

        public static final int drawableId8 = 2131231033;

        public static final int drawableId9 = 2131231034;

        public static final int drawableId10 = 2131231035;

        public static final int drawableId11 = 2131231036;
    }

    /**
     * Values rise but skip many in between, so the suffix number says nothing about the distance
     * to the next value.
     */
    public static final class IdIds {
        private IdIds() {

        }

        public static final int idId0 = 2131296317;

        public static final int idId1 = 2131296319;

        public static final int idId2 = 2131296320;

        public static final int idId3 = 2131296326;

        public static final int idId4 = 2131296327;

        public static final int idId5 = 2131296344;

        public static final int idId6 = 2131296354;

        public static final int idId7 = 2131296391;

        public static final int idId8 = 2131296480;

        public static final int idId9 = 2131296504;

        public static final int idId10 = 2131296505;

        public static final int idId11 = 2131296530;

        public static final int idId12 = 2131296535;

        public static final int idId13 = 2131296551;

        public static final int idId14 = 2131296552;

        public static final int idId15 = 2131296635;

        public static final int idId16 = 2131296638;

        public static final int idId17 = 2131296639;

        public static final int idId18 = 2131296640;

        public static final int idId19 = 2131296675;

        public static final int idId20 = 2131296676;

        public static final int idId21 = 2131296775;

        public static final int idId22 = 2131296776;

        public static final int idId23 = 2131296777;

        public static final int idId24 = 2131296779;

        public static final int idId25 = 2131296780;

        /**
         * idIdA and idIdB follow idId25 with letter suffixes; their values are consecutive and the
         * largest in the group.
         */
        public static final int idIdA = 2131296802;

        public static final int idIdB = 2131296803;
    }

    public static final class IntegerIds {
        private IntegerIds() {

        }

        public static final int integerId0 = 2131361883;
    }

    /**
     * Six consecutive values, layoutId0 to layoutId5.
     */
    public static final class LayoutIds {
        private LayoutIds() {

        }

        public static final int layoutId0 = 2131492980;

        public static final int layoutId1 = 2131492981;

        public static final int layoutId2 = 2131492982;

        public static final int layoutId3 = 2131492983;

        public static final int layoutId4 = 2131492984;

        public static final int layoutId5 = 2131492985;
    }

    public static final class MenuIds {
        private MenuIds() {

        }

        public static final int menuId0 = 2131755309;
    }

    /**
     * stringId0 to stringId4 are consecutive; stringId5 and stringId6 form a second adjacent pair.
     */
    public static final class StringIds {
        private StringIds() {

        }

        public static final int stringId0 = 2131820993;

        public static final int stringId1 = 2131820994;

        public static final int stringId2 = 2131820995;

        public static final int stringId3 = 2131820996;

        public static final int stringId4 = 2131820997;

        public static final int stringId5 = 2131821351;

        public static final int stringId6 = 2131821352;
    }

    /**
     * Unlike the other groups, the plain ints here are small and restart at 0 in each of five
     * runs, so equal values under different names are expected; the five run lengths equal the
     * lengths of the five arrays at the end.
     */
    public static final class StyleableIds {
        private StyleableIds() {

        }

        /**
         * Twelve values, 0 to 11, as many as styleableArrayZ has entries.
         */
        public static final int styleableA = 0;

        public static final int styleableB = 1;

        public static final int styleableC = 2;

        public static final int styleableD = 3;

        public static final int styleableE = 4;

        public static final int styleableF = 5;

        public static final int styleableG = 6;

        public static final int styleableH = 7;

        public static final int styleableI = 8;

        public static final int styleableJ = 9;

        public static final int styleableK = 10;

        public static final int styleableL = 11;

        /**
         * Two values, 0 and 1, as many as styleableArrayM has entries.
         */
        public static final int styleableN = 0;

        public static final int styleableO = 1;

        /**
         * Five values, 0 to 4, as many as styleableArrayA has entries.
         */
        public static final int styleableIndexB = 0;

        public static final int styleableIndexC = 1;

        public static final int styleableIndexD = 2;

        public static final int styleableIndexE = 3;

        public static final int styleableIndexF = 4;

        /**
         * Seven values, 0 to 6, as many as styleableArrayG has entries.
         */
        public static final int styleableIndexH = 0;

        public static final int styleableIndexI = 1;

        public static final int styleableIndexJ = 2;

        public static final int styleableIndexK = 3;

        public static final int styleableIndexL = 4;

        public static final int styleableIndexM = 5;

        public static final int styleableIndexN = 6;

        /**
         * Ten values, 0 to 9, as many as styleableArrayO has entries.
         */
        public static final int styleableIndexP = 0;

        public static final int styleableIndexQ = 1;

        public static final int styleableIndexR = 2;

        public static final int styleableIndexS = 3;

        public static final int styleableIndexT = 4;

        public static final int styleableIndexU = 5;

        public static final int styleableIndexV = 6;

        public static final int styleableIndexW = 7;

        public static final int styleableIndexX = 8;

        public static final int styleableIndexY = 9;

        /**
         * Entries mix two ranges: three smaller values first, then two large ones.
         */
        public static final int[] styleableArrayA = new int[] {
            16843173, 16843551, 16844359, 2130968621, 2130969182
        };

        /**
         * All seven entries are consecutive values.
         */
        public static final int[] styleableArrayG = new int[] {
            2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085
        };

        /**
         * Five smaller values come first, followed by the five AttrIds values.
         */
        public static final int[] styleableArrayO = new int[] {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969077, 2130969086, 2130969087, 2130969088, 2130969867
        };

        /**
         * Twelve entries, all in the smaller range, none shared with AttrIds.
         */
        public static final int[] styleableArrayZ = new int[] {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };

        /**
         * Its first entry is the same value as the first entry of styleableArrayA.
         */
        public static final int[] styleableArrayM = new int[] {
            16843173, 16844052
        };
    }
}
