package com.facebook.login;

import android.net.Uri;

public class l_2 extends w_2 {
  public Uri n;
  public static volatile l_2 o;

  /**
   * The instance is created lazily with double-checked locking. The volatile field means a
   * non-null read sees a fully built object, and the inner check stops two threads from each
   * creating one.
   */
  public static l_2 I() {
    if (bm.a_2.d(l_2.class)) {
      return null;
    }
    try {
      if (o == null) {
        synchronized (l_2.class) {
          if (o == null) {
            l_2.o = new l_2();
          }
        }
      }
      return o;
    } catch (Throwable th) {
      bm.a_2.b(th, l_2.class);
      return null;
    }
  }

  public void J(Uri uri) {
    if (bm.a_2.d(this)) {
      return;
    }
    try {
      this.n = uri;
    } catch (Throwable th) {
      bm.a_2.b(th, this);
    }
  }

}
