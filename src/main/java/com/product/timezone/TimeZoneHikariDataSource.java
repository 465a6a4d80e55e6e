package com.product.timezone;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 *
 * <p>
 * 设置当前线程数据库时区的datasource."SET time_zone=?"会在每次获取Connection时执行，
 * 时区取自当前线程变量；未设置时区时恢复数据库默认时区。
 * </p>
 *
 */
public class TimeZoneHikariDataSource extends HikariDataSource {

    private static final Logger log = LoggerFactory.getLogger(TimeZoneHikariDataSource.class);

    @Override
    public Connection getConnection() throws SQLException {
        String curTimeZone = TimeZoneUtil.getCurrentTimeZone();
        // the offset first: an unknown zone throws before a connection leaves the pool
        String timeZoneOffSet = StringUtils.isEmpty(curTimeZone) ? null : TimeZoneUtil.getTimeZoneOffSet(curTimeZone);
        Connection connection = super.getConnection();
        try {
            if (!StringUtils.isEmpty(curTimeZone)) {
                log.info("getConnection timezone:{}, timeZoneOffSet:{}", curTimeZone, timeZoneOffSet);
                PreparedStatement prst = connection.prepareStatement("SET time_zone=?");
                prst.setString(1, timeZoneOffSet);// 时区偏移量，如 +08:00
                prst.execute();
            } else {
                // a pooled connection may still hold an earlier request's zone: back to the server's
                connection.prepareStatement("SET time_zone=DEFAULT").execute();
            }
        } catch (SQLException e) {
            // the refused connection goes back to the pool
            connection.close();
            throw e;
        }

        return connection;
    }

}
