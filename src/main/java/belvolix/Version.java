package belvolix;

public class Version extends priverix.Version {

    /**
     * Gives the belvolix package its own Version type; all behaviour is inherited.
     */
    public Version() {
        super();
    }
}
