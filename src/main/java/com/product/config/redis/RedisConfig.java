/*
 * Builds the Redis beans from the spring.redis.* properties. One Jedis connection factory for a
 * single standalone server feeds a StringRedisTemplate, and that template backs both the
 * RedisOperator and the RedisLockHelper. The LockMethodInterceptor is built from that helper and
 * the LockKeyGenerator. A listener container delivers the messages of one channel to the
 * MessageSubscriber bean. The template and the container both pick the factory by the bean name
 * jedisConnectionFactory, so renaming that bean breaks both @Qualifier lookups.
 */
package com.product.config.redis;

import com.product.annotation.redis.CacheKeyGenerator;
import com.product.component.redis.MessageSubscriber;
import com.product.util.RedisOperator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * The Redis beans the code looks up: the connection factory (spring.redis.*), the templates, the
 * lock aspect and the subscriber of the refresh messages.
 */
@Configuration
@EnableConfigurationProperties(RedisProperties.class)
public class RedisConfig {

    @Bean(name = "jedisConnectionFactory")
    public JedisConnectionFactory jedisConnectionFactory(RedisProperties properties) {
        // Only the host, port, password and database are read here; any other RedisProperties
        // values do not reach this factory.
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
        config.setPassword(RedisPassword.of(properties.getPassword()));
        config.setDatabase(properties.getDatabase());
        return new JedisConnectionFactory(config);
    }

    /**
     * The qualifier keeps this template on the Jedis factory even when the context holds another
     * RedisConnectionFactory.
     */
    @Bean
    public StringRedisTemplate stringRedisTemplate(@Qualifier("jedisConnectionFactory") RedisConnectionFactory factory) {
        return new StringRedisTemplate(factory);
    }

    /**
     * This bean and redisLockHelper share the one StringRedisTemplate, so cached data and lock
     * keys live in the same Redis database.
     */
    @Bean(name = "redisOperator")
    public RedisOperator redisOperator(StringRedisTemplate stringRedisTemplate) {
        return new RedisOperator(stringRedisTemplate);
    }

    @Bean
    public RedisLockHelper redisLockHelper(StringRedisTemplate stringRedisTemplate) {
        return new RedisLockHelper(stringRedisTemplate);
    }

    @Bean
    public CacheKeyGenerator cacheKeyGenerator() {
        return new LockKeyGenerator();
    }

    @Bean
    public LockMethodInterceptor lockMethodInterceptor(RedisLockHelper redisLockHelper, CacheKeyGenerator cacheKeyGenerator) {
        // Both arguments are the beans defined above, so lock keys come from LockKeyGenerator: the
        // prefix plus each argument.
        return new LockMethodInterceptor(redisLockHelper, cacheKeyGenerator);
    }

    /**
     * MessageSubscriber is a MessageListener itself; it listens on the channel named by
     * redis.message.channel.
     */
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(
            @Qualifier("jedisConnectionFactory") RedisConnectionFactory factory, MessageSubscriber messageSubscriber,
            @Value("${redis.message.channel:product.message}") String channel) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(factory);
        // The channel defaults to product.message when redis.message.channel is not set.
        container.addMessageListener(messageSubscriber, new ChannelTopic(channel));
        return container;
    }
}
