package com.veldevel.ocp.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/** Starts the server: scans every package of the program, runs the schedules and the async work. */
@SpringBootApplication(scanBasePackages = "com.veldevel")
@EnableScheduling
@EnableAsync
public class OcpServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpServerApplication.class, args);
    }
}
