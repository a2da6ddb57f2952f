package fr.selmelix.device;

/** Resource identifiers for the {@code fr.selmelix.device} package. */
public final class R {
  private R() {}
}
