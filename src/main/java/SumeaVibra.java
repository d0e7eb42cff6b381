/**
 * Vibration, which the game holds a field for and never uses.
 */
public class SumeaVibra {
}
