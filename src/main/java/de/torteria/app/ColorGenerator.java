/*
 * Picks int color values from a fixed list, either at random or consistently for a given key.
 * DEFAULT is built once in the static initializer from a built-in list. create wraps any other
 * list, and the constructor stores that list as given.
 */
package de.torteria.app;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorGenerator {
    public static ColorGenerator DEFAULT;

    static {
        // Arrays.asList returns a fixed-size list backed by its array, so callers of getColors
        // cannot add or remove entries.
        List<Integer> colorList = Arrays.asList(
                -1552832, -1762269, -2287331, -3139818, -3927023,
                -1294214, -1499549, -2614432, -4056997, -5434281,
                -5552196, -6543440, -7461718, -8708190, -9823334,
                -8497214, -10011977, -10603087, -11457112, -12245088,
                -10720320, -12627531, -13022805, -13615201, -14142061,
                -9203714, -11110404, -11637521, -12230946, -12889906,
                -14043402, -16537100, -16540699, -16611119, -16615491,
                -14235942, -16728876, -16732991, -16738393, -16743537,
                -14244198, -16738680, -16742021, -16746133, -16750244,
                -13914325, -14312668, -16085240, -16089593, -16421120,
                -6501275, -7617718, -8604862, -9920712, -11171025,
                -2825897, -3285959, -4142541, -5262293, -6382300,
                -4520, -5317, -141259, -278483, -415707,
                -13784, -16121, -19712, -24576, -28928,
                -22746, -26624, -291840, -689152, -1086464,
                -36797, -43230, -765666, -1684967, -2604267,
                -7508381, -8825528, -9614271, -10665929, -11652050,
                -4342339, -6381922, -9079435, -10395295, -12434878,
                -8875876, -10453621, -11243910, -12232092, -13154481
        );
        DEFAULT = ColorGenerator.create(colorList);

    }

    public List<Integer> getColors() {
        return mColors;
    }

    public static ColorGenerator create(List<Integer> colorList) {
        return new ColorGenerator(colorList);
    }

    private final List<Integer> mColors;
    private final Random mRandom;

    private ColorGenerator(List<Integer> colorList) {
        mColors = colorList;
        // Seeded from the clock, so getRandomColor yields a different sequence on each run.
        mRandom = new Random(System.currentTimeMillis());
    }

    /**
     * The list must not be empty, since nextInt(0) throws IllegalArgumentException.
     */
    public int getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /**
     * Equal keys share a hash code, so they always map to the same entry. A negative hash code
     * gives a negative remainder, which abs brings into range: hash -7 with 95 colors gives -7 %
     * 95 = -7, then index 7. The remainder is smaller than the list size, so abs cannot overflow.
     * A null key throws NullPointerException.
     */
    public int getColor(Object key) {
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }



}
