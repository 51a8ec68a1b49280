package sh.whisper.ads;

/**
 * The user's gender as given to Ana.init; its name is sent with each bid request.
 */
public enum UserGender {
  /**
   * The name is what goes out in bid requests, so renaming a constant changes what is sent.
   */
  NONE, MALE, FEMALE
}
