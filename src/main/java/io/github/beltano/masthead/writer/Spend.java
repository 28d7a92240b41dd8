package io.github.beltano.masthead.writer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.YearMonth;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Polices the paid-spend ceiling. Before each paid write the cost so far this month is read; past the
 * monthly budget the writer is refused until next month, and the paper comes out plain.
 * <p>
 * The ledger is a small JSON file that survives restart. A request that was started but never settled
 * leaves a pending flag, which keeps paid AI off until it is reconciled. A budget of zero means spend is
 * uncapped and nothing is tracked.
 * <p>
 * When the budget runs out an {@code alert} fires once per month.
 */
public final class Spend {
	private final Path file;
	private final double budget;
	private final Consumer<String> alert;

	public Spend(final Path file, final double budget, final Consumer<String> alert) {
		this.file = file;
		this.budget = budget;
		// A null alert becomes a no-op, so check can fire it without a null test.
		this.alert = alert == null ? message -> {} : alert;
	}

	/** Is there a budget to police? False means spend is uncapped and no reading or writing is needed. */
	public boolean on() {
		return budget > 0;
	}

	/** Refuses the paid write once the monthly budget is reached, else records that one is about to be spent. */
	public synchronized void check() throws IOException {
		if (budget <= 0) return;
		final JsonObject ledger = read();
		// A pending flag here means an earlier check was never settled by add; every paid write is
		// refused until it is cleared.
		if (ledger.has("pending") && ledger.get("pending").getAsBoolean())
			throw new IOException(
					"the AI spend ledger (" + file.getFileName() + ") has an unsettled request; paid AI is off until"
							+ " its cost is reconciled and pending is removed");
		// The budget is tested against spend so far, not this request's cost, so the last request
		// admitted can overshoot it. Setting pending before the paid call means a crash before add
		// leaves the ledger locked.
		if (ledger.get("usd").getAsDouble() < budget) {
			ledger.addProperty("pending", true);
			write(ledger);
			return;
		}
		final String month = YearMonth.now().toString();
		// The alerted field holds the month it last fired, so the alert fires once per month while
		// each refused check still throws.
		if (!month.equals(ledger.has("alerted") ? ledger.get("alerted").getAsString() : "")) {
			ledger.addProperty("alerted", month);
			write(ledger);
			alert.accept(String.format(Locale.ROOT,
					"The AI writer has used this month's budget ($%.2f of $%.2f, writer.monthly-budget-usd). The"
							+ " paper comes out plain until next month, or until you raise the budget and run"
							+ " /masthead reload.",
					ledger.get("usd").getAsDouble(), budget));
		}
		throw new IOException(String.format(Locale.ROOT, "monthly AI budget reached ($%.2f of $%.2f)",
				ledger.get("usd").getAsDouble(), budget));
	}

	/** Has spend reached 90% of the budget, or is a request still unsettled? */
	public synchronized boolean low() {
		if (budget <= 0) return false;
		try {
			final JsonObject ledger = read();
			// With a budget of 10, spend from 9.00 up counts as low.
			return ledger.has("pending") && ledger.get("pending").getAsBoolean()
					|| ledger.get("usd").getAsDouble() >= 0.9 * budget;
		} catch (final IOException ignored) {
			// An unreadable ledger counts as low.
			return true;
		}
	}

	/** A message when the ledger has an unsettled request or can't be read, else {@code null}. */
	public synchronized String locked() {
		if (budget <= 0) return null;
		try {
			final JsonObject ledger = read();
			// Null is returned only for a readable ledger with no pending request.
			if (!(ledger.has("pending") && ledger.get("pending").getAsBoolean())) return null;
		} catch (final IOException ignored) {
			// An unreadable ledger is reported as locked too.
		}
		return "AI spend ledger locked: " + file
				+ " has an unsettled request or can't be read. The paper comes out plain until you fix it:"
				+ " see docs/LEDGER-RECOVERY.md.";
	}

	/** Adds an actually incurred paid cost; when it cannot be recorded, paid AI refuses until reconciled. */
	public void addPaid(final double usd, final Logger logger) {
		// Failures are only logged, so the pending flag stays set and later checks refuse.
		try {
			add(usd);
		} catch (final IOException e) {
			if (logger != null)
				logger.warning(e.getMessage() + String.format(Locale.ROOT,
						"; unrecorded cost $%.6f; this reply is kept, and paid AI stops until the pending request"
								+ " is reconciled",
						usd));
		}
	}

	/** Adds the cost of one paid write and settles its pending request. */
	public synchronized void add(final double usd) throws IOException {
		if (budget <= 0) return;
		// A NaN, infinite or negative cost is refused before the ledger is touched, so pending
		// stays set.
		if (!Double.isFinite(usd) || usd < 0)
			throw new IOException("invalid AI cost; the pending request must be reconciled");
		final JsonObject ledger = read();
		// The total is kept to millionths of a dollar: 1.2345678 becomes 1.234568, which keeps
		// repeated small sums from drifting.
		ledger.addProperty("usd", Math.round((ledger.get("usd").getAsDouble() + usd) * 1_000_000d) / 1_000_000d);
		ledger.remove("pending");
		write(ledger);
	}

	/**
	 * The current month's ledger. A missing file is this month at zero; a past month's running total is treated
	 * as zero unless a request is still pending. An unreadable ledger is an error, never a fresh-looking zero.
	 */
	private JsonObject read() throws IOException {
		final String month = YearMonth.now().toString();
		final JsonObject fresh = new JsonObject();
		fresh.addProperty("month", month);
		fresh.addProperty("usd", 0.0);
		// A missing file is not written here; the first check creates it.
		if (!Files.exists(file)) return fresh;
		try {
			final JsonObject ledger = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
					.getAsJsonObject();
			final double usd = ledger.get("usd").getAsDouble();
			// The negated test also refuses NaN, which fails every comparison.
			if (!(usd >= 0) || Double.isInfinite(usd)) throw new IllegalStateException("bad usd");
			if (ledger.has("pending") && (!ledger.get("pending").isJsonPrimitive()
					|| !ledger.get("pending").getAsJsonPrimitive().isBoolean()))
				throw new IllegalStateException("bad pending flag");
			// A past month's ledger with a request pending is kept, so the lock carries over the
			// month change. Otherwise the fresh ledger, with no alerted field, replaces it on the
			// next write.
			return ledger.has("pending") && ledger.get("pending").getAsBoolean()
					|| month.equals(ledger.get("month").getAsString())
							? ledger
							: fresh;
		} catch (final IOException | RuntimeException e) {
			// Missing or mistyped fields and bad JSON land here as runtime exceptions, so they are
			// reported as unreadable instead of reading as zero.
			throw new IOException("the AI spend ledger (" + file.getFileName()
					+ ") can't be read, so paid AI is off until it is reconciled and repaired ("
					+ e.getClass().getSimpleName() + ")");
		}
	}

	/** Writes the ledger to a scratch file and moves it into place atomically. */
	private void write(final JsonObject ledger) throws IOException {
		try {
			Housekeeping.createPrivateDirs(file.getParent());
			// The scratch file sits beside the ledger so the move stays on one file system and can
			// be atomic.
			final Path scratch = file.resolveSibling(file.getFileName() + ".new");
			Files.writeString(scratch, ledger.toString(), StandardCharsets.UTF_8);
			// Readers see either the old ledger or the new one, never a half-written file.
			Files.move(scratch, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | RuntimeException e) {
			throw new IOException("the AI spend ledger (" + file.getFileName()
					+ ") can't be saved, so paid AI is off until the data folder is writable ("
					+ e.getClass().getSimpleName() + ")");
		}
	}
}
