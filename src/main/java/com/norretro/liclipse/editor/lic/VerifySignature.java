/*
 * Builds an RSA public key from a fixed modulus and exponent 65537, picks SHA384withRSA when
 * licVersion is "2" and MD5withRSA otherwise, and checks the base64-decoded signature against the
 * UTF-8 bytes of the plaintext. Returns the verification result; key, algorithm or decoding
 * problems surface as exceptions to the caller.
 */
package com.norretro.liclipse.editor.lic;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Verifies a license signature against the embedded RSA public key.
 */
public final class VerifySignature {

    public static boolean verify(String base64Signed, String plaintext, String licVersion) throws Exception {

        BigInteger modulus = new BigInteger(
                "28162459931992800627914693038976684385935225554961996289482474382336352336436647682133842408669633384970525808909186926072423050073660008453758950934481137565554444235336244179215473669138981771667655535769050487154569519667242463188132624436479718068995687868749958007588807187993217307669082546084999291841790593763095667476535645181222861917078289984925738904211906543900782686731517841847476797641856899676676869555001357624315419167253801076901503578080636366974421276489558645811145822624014168175647949434349207663682121913878985743708609486484077875556453943558798995991912690757881506752216133206378906719879");
        BigInteger publicExponent = new BigInteger("65537");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(modulus, publicExponent));
        Signature instance;
        // Legacy "1", null or any other value falls back to MD5withRSA.
        if ("2".equals(licVersion)) {
            instance = Signature.getInstance("SHA384withRSA");
        } else {
            instance = Signature.getInstance("MD5withRSA");
        }
        instance.initVerify(key);

        // The plaintext bytes must be exactly those signed, so the UTF-8 encoding is fixed here.
        byte[] data = plaintext.getBytes("utf-8");
        instance.update(data);

        byte[] signed = Base64Coder.decode(base64Signed);

        boolean b = instance.verify(signed);
        return b;
    }

}
