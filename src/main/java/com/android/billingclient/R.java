package com.android.billingclient;

public final class R {

  public static final class xml {
    public static int com_android_billingclient_phenotype = 2131886084;

    private xml() {}
  }

  public static final class raw {
    public static int com_android_billingclient_heterodyne_info = 2131623936;

    public static int com_android_billingclient_registration_info = 2131623937;

    private raw() {}
  }

  private R() {}
}
