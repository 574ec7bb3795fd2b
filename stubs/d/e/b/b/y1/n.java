/*
 * Stand-in for the audio player library, under the shrunk names the code uses. No device plays
 * here: it keeps the state that the code sets and reads, and plays nothing.
 */
package d.e.b.b.y1;

/**
 * Audio attributes.
 */
public class n {
    private final int contentType;
    private final int usage;

    private n(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static class b_2 {
        private int contentType;
        private int usage;

        public void a(int contentType) {
            this.contentType = contentType;
        }

        public void b(int usage) {
            this.usage = usage;
        }

        public n a() {
            return new n(contentType, usage);
        }
    }
}
