/*
 * Gives each kind of firmware information a one-byte code. The codes are not contiguous (0x01,
 * 0x10 to 0x13, 0x20), and there is no reverse lookup from code to constant.
 */
package com.sdk.i1d3.android.fendador;

enum FirmwareInfoType {

    GETVER_FW_REVISION((byte) 0x01),
    GETVER_PRODUCT_NAME((byte) 0x10),
    GETVER_PRODUCT_TYPE((byte) 0x11),

    GETVER_FW_VERSION((byte) 0x12),
    GETVER_FW_DATE((byte) 0x13),
    GETVER_LOCK_STATE((byte) 0x20);

    private byte code;

   FirmwareInfoType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
