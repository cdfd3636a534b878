package com.sytetec.nuzad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The doctor's QR payload: a code the app makes decodes back, and a code of the wrong length is refused. */
public class DoctorNumTest {

    @Test
    public void aCodeDecodesBackToTheDoctorId() {
        for (String id : new String[] {"1", "20", "305", "4096", "99999"}) {
            String code = DoctorNum.getInstance().encryptDoctorID(id);
            assertEquals(13, code.length());
            assertEquals(id, DoctorNum.getInstance().decodeDoctorID(code));
        }
    }

    @Test
    public void aCodeOfTheWrongLengthIsRefused() {
        String code = DoctorNum.getInstance().encryptDoctorID("305");
        assertNull(DoctorNum.getInstance().decodeDoctorID(code.substring(1)));
        assertNull(DoctorNum.getInstance().decodeDoctorID(code + "A"));
    }
}
