package com.norsavan.paycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class PaymentCenterTest {

    @Test
    public void md5Hex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PaymentCenter.toMd5("abc"));
        assertNull(PaymentCenter.toMd5(null));
        assertEquals("0aff", PaymentCenter.bytesToHexString(new byte[]{0x0a, (byte) 0xff}));
        assertNull(PaymentCenter.bytesToHexString(new byte[0]));
    }

    @Test
    public void secondTimestamp() {
        assertEquals(1234, PaymentCenter.getSecondTimestamp(new Date(1234567)));
        assertEquals(0, PaymentCenter.getSecondTimestamp(null));
    }
}
