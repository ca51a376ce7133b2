/*
 * Player rows are stored through one of three backends that share the Data base class. Each
 * backend supplies connections, and the shared helpers build the table, the MySQL URL and the
 * credentials from the plugin's config. SQLite and MySQL open their connection lazily through
 * getConnection, which calls the subclass's open(). HikariCP builds its pool once, in the
 * constructor. Start-up failures are logged rather than thrown, so a backend can exist without a
 * working connection.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.utils.LocalUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The three ways player data is stored: a local SQLite file, one MySQL connection, or a HikariCP
 * pool of MySQL connections. Each creates the players table when it is missing.
 */
public class Database {

    /**
     * A storage backend. SQLite and MySQL keep one connection open until closeConnection; HikariCP
     * hands out a pooled connection on each call, which the caller closes to return it.
     */
    public abstract class Data {
        protected final AlonsoTags plugin;

        Data(AlonsoTags plugin) {
            this.plugin = plugin;
        }

        /**
         * @param reconnect open a new connection even when the current one is still open
         */
        public abstract Connection getConnection(boolean reconnect) throws SQLException;

        /**
         * @param log tell the console that the connection was closed
         */
        public abstract void closeConnection(boolean log);

        public String getTable() {
            return "alonsotags";
        }

        /**
         * New players get only uuid and playername, so the other columns need their defaults.
         */
        protected void createTable(Connection connection) throws SQLException {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + getTable() + " (uuid VARCHAR(36) NOT NULL PRIMARY KEY, playername VARCHAR(16), selected_tag VARCHAR(255) DEFAULT 'none', purchased_tags VARCHAR(8000) DEFAULT '')");
            }
        }

        protected String getUrl() {
            FileConfiguration config = plugin.getFiles().getConfig().get();
            return "jdbc:mysql://" + config.getString("Database.Host", "localhost") + ":" + config.getInt("Database.Port", 3306) + "/"
                    + config.getString("Database.Database", "alonsotags") + config.getString("Database.Additional-url", "");
        }

        protected String getSetting(String path) {
            // A missing path yields an empty string, never null, so the username and password
            // passed to the drivers are never null.
            return plugin.getFiles().getConfig().get().getString(path, "");
        }
    }

    /**
     * One connection kept open, opened again when it was closed or lost.
     */
    private abstract class SingleConnection extends Data {
        private Connection connection;

        SingleConnection(AlonsoTags plugin) {
            super(plugin);
            try {
                // The table is made through getConnection, so the connection opened here stays
                // stored and is reused by later calls. If opening fails, later calls simply try
                // open() again.
                createTable(getConnection(false));
            } catch (SQLException e) {
                LocalUtils.loge("[DATABASE] Couldn't create the players table: " + e.getMessage());
            }
        }

        protected abstract Connection open() throws SQLException;

        @Override
        public synchronized Connection getConnection(boolean reconnect) throws SQLException {
            // Synchronized so two threads cannot both see no connection and each open one. The
            // null check comes before isClosed() so that call is never made on null.
            if (reconnect || connection == null || connection.isClosed()) connection = open();
            return connection;
        }

        @Override
        public synchronized void closeConnection(boolean log) {
            try {
                // The isClosed check makes a second close harmless. The log line is written even
                // when no connection was open.
                if (connection != null && !connection.isClosed()) connection.close();
                if (log) LocalUtils.logp("[DATABASE] Connection closed.");
            } catch (SQLException e) {
                LocalUtils.loge("[DATABASE] Couldn't close the connection: " + e.getMessage());
            }
        }
    }

    public class SQLite extends SingleConnection {
        public SQLite(AlonsoTags plugin) {
            super(plugin);
        }

        @Override
        protected Connection open() throws SQLException {
            // The data folder may not exist on first start, and SQLite cannot create its file
            // without it.
            plugin.getDataFolder().mkdirs();
            return DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getAbsolutePath());
        }
    }

    public class MySQL extends SingleConnection {
        public MySQL(AlonsoTags plugin) {
            super(plugin);
        }

        @Override
        protected Connection open() throws SQLException {
            return DriverManager.getConnection(getUrl(), getSetting("Database.Username"), getSetting("Database.Password"));
        }
    }

    public class HikariCP extends Data {
        private HikariDataSource dataSource;

        public HikariCP(AlonsoTags plugin) {
            super(plugin);
            FileConfiguration config = plugin.getFiles().getConfig().get();
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setPoolName("AlonsoTags");
            hikariConfig.setUsername(getSetting("Database.Username"));
            hikariConfig.setPassword(getSetting("Database.Password"));
            // A configured size of 0 or below is raised to 1; for example, -5 becomes 1 and the
            // default is 3.
            hikariConfig.setMaximumPoolSize(Math.max(1, config.getInt("Database.HikariCP.Max-pool-size", 3)));
            String sourceClassName = config.getString("Database.HikariCP.Custom-source-class-name", "default");
            // "default" in any case uses the plain JDBC URL. Any other value is taken as a
            // DataSource class name, which receives the same URL through its "url" property.
            if (sourceClassName.equalsIgnoreCase("default")) {
                hikariConfig.setJdbcUrl(getUrl());
            } else {
                hikariConfig.setDataSourceClassName(sourceClassName);
                hikariConfig.addDataSourceProperty("url", getUrl());
            }
            ConfigurationSection properties = config.getConfigurationSection("Database.HikariCP.Source-properties");
            if (properties != null) {
                // Only the direct keys of the section are read, each passed as a string; nested
                // sections are not walked.
                for (String key : properties.getKeys(false)) hikariConfig.addDataSourceProperty(key, properties.getString(key));
            }
            try {
                dataSource = new HikariDataSource(hikariConfig);
                // Try-with-resources hands the borrowed connection back to the pool once the table
                // exists.
                try (Connection connection = dataSource.getConnection()) {
                    createTable(connection);
                }
            } catch (Exception e) {
                LocalUtils.loge("[DATABASE] Couldn't start HikariCP: " + e.getMessage());
            }
        }

        @Override
        public Connection getConnection(boolean reconnect) throws SQLException {
            // dataSource is null only when building the pool threw, so that failure surfaces here
            // on each call.
            if (dataSource == null) throw new SQLException("HikariCP is not running");
            // The reconnect flag is ignored, because the pool replaces broken connections itself.
            // Each call borrows a new connection, which the caller must close.
            return dataSource.getConnection();
        }

        @Override
        public void closeConnection(boolean log) {
            // This shuts the whole pool, after which it cannot hand out connections again.
            if (dataSource != null) dataSource.close();
            if (log) LocalUtils.logp("[DATABASE] Connection pool closed.");
        }
    }
}
