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
 * 时区取自当前线程变量。
 * </p>
 *
 */
public class TimeZoneHikariDataSource extends HikariDataSource {

    private static final Logger log = LoggerFactory.getLogger(TimeZoneHikariDataSource.class);

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = super.getConnection();
        String curTimeZone = TimeZoneUtil.getCurrentTimeZone();
        if (!StringUtils.isEmpty(curTimeZone)) {
            String timeZoneOffSet = TimeZoneUtil.getTimeZoneOffSet(curTimeZone);
            log.info("getConnection timezone:{}, timeZoneOffSet:{}", curTimeZone, timeZoneOffSet);
            PreparedStatement prst = connection.prepareStatement("SET time_zone=?");
            prst.setString(1, timeZoneOffSet);// 时区偏移量，如 +08:00
            prst.execute();
        }

        return connection;
    }

}
