/*
 * Checks that UniqueID gives distinct 19-digit ids made of the current millisecond, a four-digit
 * sequence and a two-digit host id. The host id is read from the UniqueID bean, which the static
 * methods reach through the SpringContext holder; the test swaps that holder and restores it
 * afterwards.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

class UniqueIDTest {

	@Test
	void idsAreUniqueAndCarryTimeSequenceAndHost() {
		GenericApplicationContext ctx = new GenericApplicationContext();
		// The bean is registered before refresh, so the installed context can supply it to the
		// static methods.
		ctx.registerBean("UniqueID", UniqueID.class);
		ctx.refresh();
		ApplicationContext saved = SpringContext.getContext();
		new SpringContext().setApplicationContext(ctx);
		try {
			long before = System.currentTimeMillis();
			List<Long> ids = UniqueID.getUniqueIDArray(50);
			ids.add(UniqueID.getUniqueID());
			long after = System.currentTimeMillis();
			assertThat(new HashSet<>(ids)).hasSize(51);
			String host = String.format("%02d", Integer.parseInt(ctx.getBean(UniqueID.class).getHostId()));
			for (long id : ids) {
				// millis (13) + sequence (4) + host (2)
				assertThat(String.valueOf(id)).hasSize(19).endsWith(host);
				// Dividing by 1,000,000 drops the sequence and host digits and leaves the
				// millisecond, which must fall within the test's time window.
				assertThat(id / 1000000).isBetween(before, after);
			}
			// one batch takes consecutive sequence numbers
			long first = ids.get(0) / 100 % 10000;
			assertThat(ids.get(49) / 100 % 10000).isEqualTo((first + 49) % 10000);
		} finally {
			new SpringContext().setApplicationContext(saved);
			ctx.close();
		}
	}
}
