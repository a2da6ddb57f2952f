package fr.selmelix.argon2;

/** Resource identifiers for the {@code fr.selmelix.argon2} package. */
public final class R {
  private R() {}
}
