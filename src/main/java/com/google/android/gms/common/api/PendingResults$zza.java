package com.google.android.gms.common.api;

import com.google.android.gms.internal.zznv;

final class PendingResults$zza<R extends com.google.android.gms.common.api.Result>
  extends zznv<R>
{
  private R a;
  
  // Hands back the stored result; only a status matching its own code is accepted.
  @Override
  protected final R a(com.google.android.gms.common.api.Status paramStatus)
  {
    if (paramStatus.g() != a.e().g()) {
      // No result can be built here for a different status, so any mismatch fails.
      throw new UnsupportedOperationException("Creating failed results is not supported");
    }
    return a;
  }
}
