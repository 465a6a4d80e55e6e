package com.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example program: a service built on the framework supplies its own application,
 * scanning com.product beside its own package.
 */
@SpringBootApplication(scanBasePackages = {"com.product", "com.example"})
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
