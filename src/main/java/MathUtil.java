// Fixed-point helpers: positions and velocities carry 6 fraction bits.
public final class MathUtil
{
	public static final int toFixed(int whole, int thousandths)
	{
		return (whole << 6) + (thousandths << 6) / 1000;
	}

	public static final int fromFixed(int value)
	{
		return value >> 6;
	}

	public static final int toCell(int value)
	{
		return fromFixed(value);
	}

	// Share of delta moved per step when the largest axis moves one pixel per step.
	public static final int stepFraction(int delta, int largest)
	{
		return (largest == 0) ? 0 : (delta << 6) / largest;
	}

	// Square root of a fixed-point value, in fixed point.
	public static final int sqrt(int value)
	{
		return (int)Math.sqrt((double)((long)value << 6));
	}
}
