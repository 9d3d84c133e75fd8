/*
 * Holds styleable attribute arrays together with int constants that are meant to be positions
 * within them. A constant means something only paired with its array, and nothing in this class
 * records which pair belongs together. When an array is passed to obtainStyledAttributes, each
 * result comes back at the same position as its attribute, which is why the positions must match
 * the arrays exactly. The constants fall into runs that each restart at 0.
 */
package app.res;

/**
 * Styleable attribute arrays and the indices into them.
 */
public final class PreferenceStyleables {
    /**
     * Each constant below is a position into one of the arrays further down, so it must stay below
     * that array's length. The largest, 35, fits only J, which holds 36 entries.
     */
    public static final int A = 1;
    /**
     * Constants with equal values, such as A and A0, are still separate fields, so changing one
     * leaves the other as it is.
     */
    public static final int A0 = 1;
    public static final int B = 2;
    public static final int B0 = 2;
    public static final int C = 3;
    public static final int D = 4;
    public static final int D0 = 2;
    public static final int E0 = 3;
    public static final int F = 0;
    public static final int G = 1;
    public static final int G0 = 1;
    public static final int H = 2;
    public static final int H0 = 2;
    public static final int I = 3;
    public static final int I0 = 3;
    public static final int J0 = 4;
    /**
     * From K (0) through t0 (35) the values rise by one, 36 steps in all, the length of J.
     */
    public static final int K = 0;
    public static final int K0 = 5;
    public static final int L = 1;
    public static final int L0 = 6;
    public static final int M = 2;
    public static final int N = 3;
    /**
     * N0 to W0 run 0 to 9, ten positions, the length of M0 and X0; Y0 to h1 form a second run of
     * the same size.
     */
    public static final int N0 = 0;
    public static final int O = 4;
    public static final int O0 = 1;
    public static final int P = 5;
    public static final int P0 = 2;
    public static final int Q = 6;
    public static final int Q0 = 3;
    public static final int R = 7;
    public static final int R0 = 4;
    public static final int S = 8;
    public static final int S0 = 5;
    public static final int T = 9;
    public static final int T0 = 6;
    public static final int U = 10;
    public static final int U0 = 7;
    public static final int V = 11;
    public static final int V0 = 8;
    public static final int W = 12;
    public static final int W0 = 9;
    public static final int X = 13;
    public static final int Y = 14;
    public static final int Y0 = 0;
    public static final int Z = 15;
    public static final int Z0 = 1;
    public static final int a0 = 16;
    public static final int a1 = 2;
    public static final int b = 0;
    public static final int b0 = 17;
    public static final int b1 = 3;
    public static final int c0 = 18;
    public static final int c1 = 4;
    /**
     * d to i run 0 to 5, six positions, the length of c.
     */
    public static final int d = 0;
    public static final int d0 = 19;
    public static final int d1 = 5;
    public static final int e = 1;
    public static final int e0 = 20;
    public static final int e1 = 6;
    public static final int f = 2;
    public static final int f0 = 21;
    public static final int f1 = 7;
    public static final int g = 3;
    public static final int g0 = 22;
    public static final int g1 = 8;
    public static final int h = 4;
    public static final int h0 = 23;
    public static final int h1 = 9;
    public static final int i = 5;
    public static final int i0 = 24;
    public static final int j0 = 25;
    /**
     * k to v run 0 to 11, twelve positions, the length of j.
     */
    public static final int k = 0;
    public static final int k0 = 26;
    public static final int l = 1;
    public static final int l0 = 27;
    public static final int m = 2;
    public static final int m0 = 28;
    public static final int n = 3;
    public static final int n0 = 29;
    public static final int o = 4;
    public static final int o0 = 30;
    public static final int p = 5;
    public static final int p0 = 31;
    public static final int q = 6;
    public static final int q0 = 32;
    public static final int r = 7;
    public static final int r0 = 33;
    public static final int s = 8;
    public static final int s0 = 34;
    public static final int t = 9;
    public static final int t0 = 35;
    public static final int u = 10;
    public static final int v = 11;
    /**
     * v0 to y0 run 0 to 3, four positions, the length of E, u0 and C0.
     */
    public static final int v0 = 0;
    public static final int w0 = 1;
    public static final int x = 0;
    public static final int x0 = 2;
    public static final int y0 = 3;
    public static final int z = 0;
    /**
     * Every array here runs in ascending order, and the constants above name positions in it.
     * Inserting or removing a value shifts every later position. The final modifier fixes only the
     * reference; the elements stay writable and are shared by every reader.
     */
    public static final int[] a = new int[]{16843534, 2130969381};
    /**
     * Six entries, positions 0 to 5. All six values also appear in M0, but at other positions: the
     * value at position 3 here sits at position 5 in M0, so a position can't be carried from one
     * array to the other.
     */
    public static final int[] c = new int[]{16843247, 16843248, 16843249, 2130968886, 2130969453, 2130969454};
    /**
     * Twelve entries, so the valid positions are 0 to 11.
     */
    public static final int[] j = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968879,
            2130968880, 2130968881, 2130968885, 2130969275, 2130969327};
    /**
     * One entry, so 0 is the only valid position; the same value is also the last entry of y.
     */
    public static final int[] w = new int[]{2130969607};
    /**
     * The first four entries equal E, so a position below 4 reads the same value from y or E.
     */
    public static final int[] y = new int[]{16842930, 16843256, 2130968930, 2130968931, 2130969607};
    public static final int[] E = new int[]{16842930, 16843256, 2130968930, 2130968931};
    /**
     * Thirty-six entries, positions 0 to 35.
     */
    public static final int[] J = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240,
            16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968620,
            2130968622, 2130968873, 2130968876, 2130968918, 2130968920, 2130968999, 2130969024, 2130969029,
            2130969053, 2130969078, 2130969087, 2130969289, 2130969316, 2130969380, 2130969392, 2130969405,
            2130969452, 2130969560, 2130969624};
    /**
     * Four entries. Its first value also sits at position 3 of J and position 0 of F0, another
     * case where equal values have different positions.
     */
    public static final int[] u0 = new int[]{16842994, 16843049, 16843050, 2130968621};
    /**
     * Three entries, positions 0 to 2.
     */
    public static final int[] z0 = new int[]{16843239, 2130969049, 2130969290};
    /**
     * Four entries, positions 0 to 3.
     */
    public static final int[] C0 = new int[]{16843039, 16843040, 2130969214, 2130969220};
    /**
     * Seven entries, positions 0 to 6.
     */
    public static final int[] F0 = new int[]{16842994, 16843062, 2130968615, 2130969225, 2130969377, 2130969399,
            2130969604};
    /**
     * M0 and X0 hold identical values but are separate arrays, so a write into one leaves the
     * other unchanged.
     */
    public static final int[] M0 = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968886,
            2130969453, 2130969454, 2130969463, 2130969464};
    public static final int[] X0 = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968886,
            2130969453, 2130969454, 2130969463, 2130969464};
}
