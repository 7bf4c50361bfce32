package app.aim;

/**
 * Holds a reference to the aim settings.
 */
public final class AimSettingsHolder {
    /**
     * The reference is fixed at construction. The object itself is stored as passed.
     */
    public final AimSettings settings;

    public AimSettingsHolder(AimSettings settings) {
        this.settings = settings;
    }
}
