/*
 * Starts the stand-ins for the servers the app talks to (account service, home media server).
 */
package com.elrador.stubs;

import java.io.File;
import java.io.IOException;

/**
 * Starts the stand-ins for the two servers the app talks to and that are not part of it: the
 * account (sign-in) service with its push channel (AccountServiceStub) and one home media
 * server serving a real folder (HomeServerStub), all on 127.0.0.1. The app finds them only
 * through its settings: the system properties brand.domain (the account service, e.g.
 * 127.0.0.1:PORT) and brand.debug=true (plain http); the account service then names the home
 * server and the push channel.
 * <p>
 * From a shell: {@code java com.elrador.stubs.StandIns FOLDER [options]} (see usage()). From a
 * test: {@code StandIns s = StandIns.start(folder); ... s.stop();}.
 */
public final class StandIns implements AutoCloseable {

    /** How to start them; every port 0 means a free one. */
    public static final class Options {
        public int accountPort;
        public int pushPort;
        public int homePort;
        /** The home server's name in the app; null: the folder's name. */
        public String serverName;
        /** The newest app version get_update_info offers. */
        public String latestClientVersion = "1.0";
        /** App versions below this are told the update is required; null: none. */
        public String minimumClientVersion;
    }

    private final AccountServiceStub account;
    private final HomeServerStub home;

    private StandIns(AccountServiceStub account, HomeServerStub home) {
        this.account = account;
        this.home = home;
    }

    /** Starts both on free loopback ports, the home server serving the folder. */
    public static StandIns start(File folder) throws IOException {
        return start(folder, new Options());
    }

    public static StandIns start(File folder, Options options) throws IOException {
        HomeServerStub home = new HomeServerStub(folder, options.serverName, options.homePort);
        AccountServiceStub account;
        try {
            account = new AccountServiceStub(options.accountPort, options.pushPort,
                    options.latestClientVersion, options.minimumClientVersion);
        } catch (IOException e) {
            home.stop();
            throw e;
        }
        account.addHomeServer(home);
        home.start();
        account.start();
        return new StandIns(account, home);
    }

    public AccountServiceStub getAccountService() {
        return account;
    }

    public HomeServerStub getHomeServer() {
        return home;
    }

    public int getAccountPort() {
        return account.getPort();
    }

    public int getPushPort() {
        return account.getPushPort();
    }

    public int getHomePort() {
        return home.getPort();
    }

    /** The value for the app's brand.domain setting. */
    public String getDomain() {
        return account.getDomain();
    }

    /** Sets brand.domain and brand.debug in this process, for an app running in it. */
    public void applyToSystemProperties() {
        System.setProperty("brand.domain", getDomain());
        System.setProperty("brand.debug", "true");
    }

    public void stop() {
        account.stop();
        home.stop();
    }

    @Override
    public void close() {
        stop();
    }

    private static void usage() {
        System.err.println("usage: java com.elrador.stubs.StandIns FOLDER [options]\n"
                + "  --account-port N        account service HTTP port (default: a free one)\n"
                + "  --push-port N           push channel port (default: a free one)\n"
                + "  --home-port N           home media server port (default: a free one)\n"
                + "  --name NAME             the home server's name (default: the folder's name)\n"
                + "  --client-version V      newest app version offered by get_update_info (default 1.0)\n"
                + "  --min-client-version V  app versions below V must update\n"
                + "  --account NAME:EMAIL:PASSWORD  an account to sign in with (repeatable)");
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].startsWith("-")) {
            usage();
        }
        File folder = new File(args[0]);
        Options options = new Options();
        java.util.List<String[]> accounts = new java.util.ArrayList<String[]>();
        for (int i = 1; i < args.length; i++) {
            if (i + 1 >= args.length) {
                usage();
            }
            String value = args[++i];
            switch (args[i - 1]) {
                case "--account-port":
                    options.accountPort = Integer.parseInt(value);
                    break;
                case "--push-port":
                    options.pushPort = Integer.parseInt(value);
                    break;
                case "--home-port":
                    options.homePort = Integer.parseInt(value);
                    break;
                case "--name":
                    options.serverName = value;
                    break;
                case "--client-version":
                    options.latestClientVersion = value;
                    break;
                case "--min-client-version":
                    options.minimumClientVersion = value;
                    break;
                case "--account":
                    String[] parts = value.split(":", 3);
                    if (parts.length != 3) {
                        usage();
                    }
                    accounts.add(parts);
                    break;
                default:
                    usage();
            }
        }
        final StandIns standIns = start(folder, options);
        for (String[] a : accounts) {
            standIns.getAccountService().addAccount(a[0], a[1], a[2]);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                standIns.stop();
            }
        }));
        HomeServerStub home = standIns.getHomeServer();
        System.out.println("Account service:   http://" + standIns.getDomain()
                + "  (push channel 127.0.0.1:" + standIns.getPushPort() + ")");
        System.out.println("Home media server: http://127.0.0.1:" + standIns.getHomePort()
                + "  \"" + home.getName() + "\" serving " + home.getFolder() + " (server id " + home.getServerId() + ")");
        for (String[] a : accounts) {
            System.out.println("Account:           " + a[1] + " / " + a[2]);
        }
        System.out.println("App settings:      -Dbrand.domain=" + standIns.getDomain() + " -Dbrand.debug=true");
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
