/*
 * Wraps a PrimitiveHolder as a CmacPrimitive; the constructor throws GeneralSecurityException when
 * the class-wide FIPS mode reports itself incompatible, and otherwise only stores the holder.
 */
package crypto.aescmac;

import mac.CmacPrimitive;
import mac.PrimitiveHolder;

import java.security.GeneralSecurityException;

import fips.FipsUtil;

public final class AesCmacPrimitive implements CmacPrimitive {
  public final PrimitiveHolder wrappedPrimitive;
  public static final FipsUtil.FipsMode fipsMode = FipsUtil.FipsMode.ALGORITHM_NOT_FIPS;

  public AesCmacPrimitive(PrimitiveHolder wrappedPrimitive) throws GeneralSecurityException {
    if (!fipsMode.isCompatible()) {
      throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
    }
    this.wrappedPrimitive = wrappedPrimitive;
  }
}
