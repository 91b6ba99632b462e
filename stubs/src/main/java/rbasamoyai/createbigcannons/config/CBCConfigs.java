// Stand-in for Create Big Cannons' configs: the server config at its defaults.
package rbasamoyai.createbigcannons.config;

public final class CBCConfigs {
    private static final Server SERVER = new Server();

    private CBCConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        public final CBCCfgMunitions munitions = new CBCCfgMunitions();
    }
}
