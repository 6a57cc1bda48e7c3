package jp.lanbetor.playingescape.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int filepaths = 0x7f150000;

        private xml() {
        }
    }
}
