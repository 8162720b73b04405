package dev.chrisbanes.haze.blur;

public final class R {
    public static final class drawable {
        public static int haze_noise = 0x7f050000;
        
        private drawable() {
            // Constructeur privé pour éviter l'instanciation
        }
    }

    private R() {
        // Constructeur privé pour éviter l'instanciation
    }
}
