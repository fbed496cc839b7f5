/*
 * Checks whether a password is stored for a video type by querying a MariaDB database over JDBC.
 * It uses one process-wide instance that keeps a single connection open between calls. getInstance
 * creates that instance lazily. isPasswordMatched calls connect first, which reuses the connection
 * while it is open and otherwise loads the driver and opens a new one with the address, database
 * name and credentials from Configuration. Both public methods are synchronized on the instance,
 * so a query never overlaps a reconnect on another thread. Failures are logged and come back as
 * false rather than being thrown.
 */
package com.ralronix.db;

import android.util.Log;

import com.ralronix.content.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbManager {

    private static final String TAG = "DbMgr";

    private static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
    private static final String DB_URL = "jdbc:mariadb://" + Configuration.DB_SERVER_ADDRESS + "/" + Configuration.DB_NAME;
    private static final String SQL_PASSWORD_MATCHED = "SELECT COUNT(*) FROM video_password WHERE video_type = ? AND password = ?";

    private static DbManager mInstance = null;

    private Connection mConnection;

    private DbManager() {

        logd("DbManager instance is created");
    }

    public static synchronized DbManager getInstance() {

        if (mInstance == null) {

            mInstance = new DbManager();
        }
        return mInstance;
    }

    public synchronized boolean connect() {

        boolean result = false;
        try {

            // A null or closed connection falls through to a fresh connect, while an open one is
            // kept.
            if (mConnection != null && !mConnection.isClosed()) {

                return true;
            }
            // loaded by name so that DriverManager finds it in this class loader
            Class.forName(DRIVER_CLASS);
            mConnection = DriverManager.getConnection(DB_URL, Configuration.DB_USERNAME, Configuration.DB_PASSWORD);
            result = true;

        } catch (ClassNotFoundException e) {

            loge("database driver not found, " + e);

        } catch (SQLException e) {

            loge("cannot connect to the database, " + e);
        }
        logd("connected: " + result);
        return result;
    }

    public synchronized boolean isPasswordMatched(int videoType, String password) {

        boolean result = false;
        // With no connection the answer is no match, so a caller cannot tell a wrong password from
        // an unreachable database.
        if (!connect()) {

            return false;
        }

        PreparedStatement statement = null;
        try {

            statement = mConnection.prepareStatement(SQL_PASSWORD_MATCHED);
            statement.setInt(1, videoType);
            statement.setString(2, password);
            ResultSet resultSet = statement.executeQuery();
            // COUNT(*) yields one row, and any count above zero counts as a match, including
            // duplicate rows for the same type and password.
            result = resultSet.next() && resultSet.getInt(1) > 0;

        } catch (SQLException e) {

            loge("password query failed, " + e);

        } finally {

            if (statement != null) {

                try {

                    statement.close();

                } catch (SQLException e) {

                    loge("cannot close the statement, " + e);
                }
            }
        }
        logd("password matched for video type " + videoType + ": " + result);
        return result;
    }

    private void logd(String msg) {

        Log.d(TAG, msg);
    }

    private void loge(String msg) {

        Log.e(TAG, msg);
    }
}
