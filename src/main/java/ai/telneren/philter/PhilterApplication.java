package ai.telneren.philter;

import ai.telneren.philter.data.migration.MigrateStorageCommand;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts Philter, or runs the {@code migrate-storage} subcommand without starting the web
 * application, which would hold the SQLite instance lock the migration takes.
 */
@SpringBootApplication(exclude = MongoAutoConfiguration.class)
@EnableScheduling
public class PhilterApplication {

    public static void main(final String[] args) {

        // Only an exact, case-sensitive first argument selects the subcommand, which gets the
        // remaining arguments without its name.
        if (args.length > 0 && args[0].equals(MigrateStorageCommand.NAME)) {
            // System.exit ends the process with the command's status, so the web application is
            // never started after a migration.
            System.exit(MigrateStorageCommand.run(Arrays.asList(args).subList(1, args.length), System.getenv(),
                    System.out, System.err));
        }

        SpringApplication.run(PhilterApplication.class, args);

    }

}
