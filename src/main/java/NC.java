/**
 * Builds a JavaNC, hands it the command-line arguments through init, then calls start.
 */
class NC {

    public static void main(String[] args) {
        JavaNC nc = new JavaNC();
        nc.init(args);
        nc.start();
    }
}
