/*
 * Builds the application's Spring infrastructure around one data source named "datasource", bound
 * from spring.datasource, with a time-zone-aware subclass when db.cross_timezone.enabled is true.
 * On that source it registers a JdbcTemplate, a transaction manager and a session factory named
 * "sqlSessionFactory", either plain MyBatis or MyBatis-Plus with an interceptor, chosen by
 * mybatis-plus.enable. The SqlSessionTemplate and FMybatisTemplate wrap whichever factory exists,
 * and the @DependsOn links fix the creation order: data source, then factory, then templates.
 * Mapper interfaces under com.normal.*.mapper and com.product.*.mapper are scanned, and Mongo
 * auto-configuration is excluded. It also supplies message bundles and a helper, an ID generator,
 * the slice base, a log recorder, a reflection helper and a RestTemplate.
 */
package com.product.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.mybatisplus.config.MybatisPlusConfig;
import com.product.storage.slice.filter.SliceBase;
import com.product.storage.template.FMybatisTemplate;
import com.product.timezone.TimeZoneHikariDataSource;
import com.product.util.UniqueID;
import com.shiji.core.service.ILogRecoderService;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@AutoConfigureAfter({MybatisPlusConfig.class})
@EnableScheduling

@MapperScan(value = {"com.normal.*.mapper", "com.product.*.mapper"})
public class BaseConfiger {
    private static final Logger log = LoggerFactory.getLogger(BaseConfiger.class);

	// Defaults to false when the property is absent.
	@Value("${db.cross_timezone.enabled:false}")
	boolean db_cross_timezone;
    @Autowired
    protected ResourceLoader resourceLoader = new DefaultResourceLoader();
 
	@Bean(name = "UniqueID")
	UniqueID onUniqueIDTemplate() throws Exception {
		UniqueID instance = new UniqueID();
		// The host id is a fixed value, so every instance started with this configuration gets the
		// same one.
		instance.setHostId("120");
		return instance;
	}


	// spring.datasource.* is bound onto whichever instance is returned, so both branches take the
	// same connection settings.
	@Bean(name = "datasource")
	@ConfigurationProperties(prefix = "spring.datasource")
	@Primary
	public DataSource onHikariDataSource() {
		DataSource dataSource;
		if(db_cross_timezone){
			dataSource=  new TimeZoneHikariDataSource();
		}else{
			// The builder is given no properties here, so the URL, credentials and pool settings
			// come only from the @ConfigurationProperties binding.
			dataSource= DataSourceBuilder.create().type(HikariDataSource.class).build();
		}
		return dataSource;
	}

	@Bean(name = "JdbcTemplate")
	@DependsOn("datasource")
	@Primary
	public JdbcTemplate onJdbcTemplate(@Qualifier("datasource") DataSource dataSource) {
		log.info("---> creating JdbcTemplate");

		// It uses the same pool as the session factories and the transaction manager, so its
		// statements join the same Spring-managed transactions.
		return new JdbcTemplate(dataSource);
	}

	// Uses the default executor type of the factory's configuration.
	@Bean(name = "sqlSessionTemplate")
	@DependsOn("sqlSessionFactory")
	public SqlSessionTemplate sessionTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		log.info("---> creating SqlSessionTemplate");
		// The template is thread-safe and binds sessions to the current Spring transaction on the
		// data source.
		return new SqlSessionTemplate(sqlSessionFactory);
	}
	// This factory and the next one are exclusive on mybatis-plus.enable, and this plain MyBatis
	// one is built when the property is missing. The beans below depend on the name
	// "sqlSessionFactory", which exactly one of them supplies.
	@Autowired
	@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "false", matchIfMissing = true)
	@Bean(name = "sqlSessionFactory")
	@DependsOn("datasource")
	@Primary
	public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource) {
		log.info("---> creating SqlSessionFactoryBean");
		SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
		// Settings that mybatis-config.xml does not give keep MyBatis defaults.
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		factoryBean.setConfigLocation(resource);
		factoryBean.setDataSource(datasource);
		return factoryBean;
	}

	@Autowired
	@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true", matchIfMissing = false)
	@Bean(name = "sqlSessionFactory")
	@DependsOn("datasource")
	@Primary
	public MybatisSqlSessionFactoryBean onMybatisSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource,MybatisPlusInterceptor paginationInterceptor) {
		log.info("---> creating SqlSessionFactoryBean");
		MybatisSqlSessionFactoryBean factoryBean = new MybatisSqlSessionFactoryBean();
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		factoryBean.setConfigLocation(resource);
		// 使用分页插件
		factoryBean.setPlugins(new Interceptor[]{paginationInterceptor});
		factoryBean.setDataSource(datasource);
		return factoryBean;
	}


	@Autowired
	@Bean(name = "StorageOperation")
	@Qualifier("StorageOperation")
	@DependsOn("sqlSessionFactory")
	@Primary
	public FMybatisTemplate onFMybatisTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {

		// Simple executor: each statement runs at once, so update counts are row counts.
		return new FMybatisTemplate(sqlSessionFactory, ExecutorType.SIMPLE);
	}

	@Autowired
	@Bean(name = "primaryTransactionManager")
	@DependsOn("datasource")
	@Primary
	public PlatformTransactionManager transactionManager(@Qualifier("datasource") DataSource datasource) {
		// Commits and rollbacks act on connections from the "datasource" pool, which is shared by
		// JdbcTemplate and both MyBatis templates.
		return new DataSourceTransactionManager(datasource);
	}



	@Bean(name = "ServiceMethodReflect")
	public ProductReflect onProductReflect() {
		return new ProductReflect();
	}

	//加载国际化文件
	@Bean(name = "messageSource")
	public MessageSource onResourceBundleMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Basenames are searched in this order, so a key in "message" wins over the same key in
		// the i18n bundles.
		messageSource.setBasenames("message", "i18n/base/message", "i18n/core/message");
		// Bundle files are read as UTF-8 instead of the ISO-8859-1 default, so non-Latin text
		// needs no escapes.
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}

	@Bean(name = "messageSourceHelper")
	public MessageSourceHelper onMessageSourceHelper() {
		MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
		// Inside a @Configuration class this call returns the "messageSource" singleton, not a new
		// instance. The cast holds because that method always builds a
		// ResourceBundleMessageSource.
		messageSourceHelper.setMessageSource(((ResourceBundleMessageSource) onResourceBundleMessageSource()));
		return messageSourceHelper;
	}

	@Bean(name = "authorityBaseServiceImpl")
	public AuthorityBaseServiceImpl onAuthorityBaseServiceImpl() {
		return new AuthorityBaseServiceImpl();
	}
	// init runs once at startup, and MessageSubscriber calls it again on each refresh message. Any
	// other SliceBase bean replaces this one.
	@Bean(initMethod = "init")
	@ConditionalOnMissingBean
	public SliceBase initSliceBase() {
		return new SliceBase();
	}


	@Bean
	@ConditionalOnMissingBean
	public ILogRecoderService initLogRecoder() {
		// Any other ILogRecoderService bean takes the place of this default.
		return new ILogFileRecoderServiceImpl();
	}

	@Bean
	public RestTemplate restTemplate() {
		// A default RestTemplate with no timeouts, interceptors or error handler set here.
		return new RestTemplate();
	}

}
