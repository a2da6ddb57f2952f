package fr.selmelix.alerts;

/** Resource identifiers for the {@code fr.selmelix.alerts} package. */
public final class R {
  private R() {}
}
