/**
 * Immutable 16.16 fixed-point number.
 */
public class Fixed
{
    public static final Fixed ZERO = new Fixed(0);

    public final int value;

    private Fixed(int raw)
    {
        value = raw;
    }

    public static Fixed fromInt(int i)
    {
        return new Fixed(i << 16);
    }

    /**
     * Decimal text such as "0.042" or "1.5".
     */
    public static Fixed parse(String s)
    {
        int dot = s.indexOf('.');
        long frac = 0;
        long scale = 1;
        for (int i = dot + 1; i < s.length(); i++)
        {
            frac = frac * 10 + (s.charAt(i) - '0');
            scale *= 10;
        }
        // For "1.5", frac is 5 and scale is 10, so (5 << 16) / 10 = 32768 is added to 1 << 16,
        // giving raw 98304; s must contain a dot, or substring(0, -1) throws.
        return new Fixed((Integer.parseInt(s.substring(0, dot)) << 16) + (int)((frac << 16) / scale));
    }

    public static Fixed mul(Fixed a, Fixed b)
    {
        // The 64-bit product carries 32 fraction bits, and shifting by 16 brings it back to 16.16.
        return new Fixed((int)((long)a.value * b.value >> 16));
    }

    public static Fixed div(Fixed a, Fixed b)
    {
        // The dividend is widened and shifted first, so the quotient keeps 16 fraction bits.
        return new Fixed((int)(((long)a.value << 16) / b.value));
    }

    /**
     * Truncates toward zero.
     */
    public int toInt()
    {
        // Raw -98304 (-1.5) gives -1, where a plain arithmetic shift would give -2.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }
}
