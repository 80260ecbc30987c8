package com.sdk.i1d3.android.fendador;

/**
 * Enumerates measurement modes.
 */
enum MeasurementMode
{
    // Define values.
    LCD_SIM(1),
    LCD_SEQ(2),
    CRT_FIXED(3),
    CRT_AUTOFREQ(4),
    CRT_AUTODARK(5),
    LCD_SIM_FIXED(6),
    LCD(1),
    CRT(5),
    AIO(8);

    // Code value.
    private int code;

    /**
     * Constructor.
     *
     * @param code the associated code
     */
    MeasurementMode(int code)
    {
    this.code = code;
    }

    /**
     * Retrieves the associated measurement mode for the code provided.
     *
     * @param code the concerned code {@link byte}
     * @return the measurement mode {@link MeasurementMode}
     */
    public static MeasurementMode fromCode(byte code)
    {
        switch (code)
        {
            // Match code values to return required measurement mode.
            case 0x01:
                return MeasurementMode.LCD_SIM;
            case 0x02:
                return MeasurementMode.LCD_SEQ;
            case 0x03:
                return MeasurementMode.CRT_FIXED;
            case 0x04:
                return MeasurementMode.CRT_AUTOFREQ;
            case 0x05:
                return MeasurementMode.CRT_AUTODARK;
            case 0x06:
                return MeasurementMode.LCD_SIM_FIXED;
            case 0x08:
                return MeasurementMode.AIO;
            default:
                return null;
        }
    }
}
