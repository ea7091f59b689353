// 16.16 fixed-point number: value is the raw number, getValue() the whole pixels
public class FixedPoint {

    public int value;

    public int getValue() {
        // Arithmetic shift floors: raw 0x28000 (2.5 px) gives 2, and raw -0x8000 (-0.5 px) gives
        // -1.
        return value >> 16;
    }

    /**
     * The step is in raw 16.16 units, so one whole pixel is 1 << 16.
     */
    public void add(int step) {
        value += step;
    }

    // Takes the raw amount off the value: sprites rise up the screen with it
    public void subtract(int amount) {
        value -= amount;
    }

    public FixedPoint copy() {
        FixedPoint point = new FixedPoint();
        point.value = value;
        return point;
    }
}
