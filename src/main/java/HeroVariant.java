/**
 * Reuses Hero's behavior unchanged under a separate type, adding no members.
 */
public final class HeroVariant extends Hero {
}
