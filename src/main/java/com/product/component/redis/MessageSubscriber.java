/*
 * Listens for Redis messages and, on the text refresh.splitconfig, reruns SliceBase.init() and
 * then counts the organisations in SliceBase.ORGANIZATION_MAP that have a non-empty data source.
 * It publishes that count under a key built from the service name and this host's address, and
 * adds serviceName:ip to a shared set. Both keys get a one-day expiry, so an instance's count key
 * lapses a day after its own last refresh.
 */
package com.product.component.redis;

import com.product.storage.slice.constant.SliceCode;
import com.product.storage.slice.filter.SliceBase;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class MessageSubscriber implements MessageListener {
    @Autowired
    SliceBase sliceBase;
    @Autowired
    StringRedisTemplate redisTemplate;

    @Value("${spring.application.name}")
    private String serviceName;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // 处理接收到的消息
        String receivedMessage = message.toString();
        System.out.println(" ====================>>>>> Received message: " + receivedMessage);
        // Any other message text is only printed and otherwise ignored.
        if ("refresh.splitconfig".equals(receivedMessage)) {
            // 刷新分片配置
            sliceBase.init();
            String ipAddress = getIPAddress();
            System.out.println("Service Name: " + serviceName);
            System.out.println("IP Address: " + ipAddress);

            // 获取当前分片的数量
            int count = 0;
            // Counts organisations that map to a non-empty data source. Null and empty values are
            // skipped, so an empty map gives a count of 0.
            for (Map.Entry<String, String> entry : SliceBase.ORGANIZATION_MAP.entrySet()) {
                // 检查org是否存在对应的数据源.
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                count++;
            }
            // 将 应用名称, ip, 需要的分片数量, 放到redis中
            String appSliceKey = String.format(SliceCode.Locator.STRING_APPSLICE_KEY, serviceName, ipAddress);
            System.out.println("appSliceKey: " + appSliceKey);
            System.out.println("count: " + count);
            // the key holds the current count alone
            redisTemplate.delete(appSliceKey);
            redisTemplate.opsForSet().add(appSliceKey, String.valueOf(count));
            redisTemplate.opsForSet().add(SliceCode.Locator.SET_APPSLICE_KEY, serviceName + ":" + ipAddress);
            // 失效时间
            redisTemplate.expire(appSliceKey, 1, TimeUnit.DAYS);
            // A refresh from any instance renews the shared set's expiry, and members are never
            // removed here, so an entry can outlive that instance's own count key.
            redisTemplate.expire(SliceCode.Locator.SET_APPSLICE_KEY, 1, TimeUnit.DAYS);

        }

    }

    public static String getIPAddress() {
        String ip = "127.0.0.1";
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            ip = localHost.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }
}
