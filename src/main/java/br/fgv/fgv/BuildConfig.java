package br.fgv.fgv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.fgv.fgv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "producao";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.3.19";
  public static final boolean LOG_HTTP_REQUEST = Boolean.parseBoolean("false");
  public static final boolean MIXPANEL = Boolean.parseBoolean("true");
  public static final String URL_ENDPOINT = "https://app.portal.example";
  public static final String GCM_REGISTER_ID = "YOUR_GCM_SENDER_ID";
  public static final String PLUGPDF_LICENSE_KEY = "YOUR_PLUGPDF_LICENSE_KEY";
}
