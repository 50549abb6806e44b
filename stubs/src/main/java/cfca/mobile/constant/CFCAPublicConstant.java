package cfca.mobile.constant;

/**
 * Stand-in for the constants of CFCA's mobile SDK that the plugin names.
 */
public class CFCAPublicConstant {

    public enum SIGN_FORMAT {
        SIGN_PKCS1, SIGN_PKCS7_A, SIGN_PKCS7_D
    }

    public enum SYMMETRIC_ALGORITHM {
        ALG_SM4, ALG_DES3CBC, ALG_RC4
    }
}
