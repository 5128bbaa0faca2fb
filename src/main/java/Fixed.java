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
     * Decimal text such as "0.042" or "1.5"; a leading '-' is allowed.
     */
    public static Fixed parse(String s)
    {
        boolean neg = s.startsWith("-");
        if (neg)
            s = s.substring(1);
        int dot = s.indexOf('.');
        String ip = dot < 0 ? s : s.substring(0, dot);
        String fp = dot < 0 ? "" : s.substring(dot + 1);
        long frac = 0;
        long scale = 1;
        for (int i = 0; i < fp.length() && i < 9; i++)
        {
            frac = frac * 10 + (fp.charAt(i) - '0');
            scale *= 10;
        }
        int raw = ((ip.length() == 0 ? 0 : Integer.parseInt(ip)) << 16) + (int)((frac << 16) / scale);
        return new Fixed(neg ? -raw : raw);
    }

    public static Fixed mul(Fixed a, Fixed b)
    {
        return new Fixed((int)((long)a.value * b.value >> 16));
    }

    public static Fixed div(Fixed a, Fixed b)
    {
        return new Fixed((int)(((long)a.value << 16) / b.value));
    }

    /**
     * Truncates toward zero.
     */
    public int toInt()
    {
        return value < 0 ? -(-value >> 16) : value >> 16;
    }
}
