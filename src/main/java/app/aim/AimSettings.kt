package app.aim

/** The aim settings that AimSettingsHolder holds; nothing reads any of them yet. */
class AimSettings
