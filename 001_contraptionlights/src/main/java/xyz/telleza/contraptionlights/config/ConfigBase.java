/*
 * Declares config settings as typed handles that register themselves, then replays them into a
 * NeoForge ModConfigSpec.Builder. A subclass constructor calls category() and the b/i/f/e helpers,
 * and each call appends a Category or CValue to the shared entries list in call order.
 * registerAll() then walks that list once, opening a builder section for each category and
 * defining each value inside the open section. A value's handle is only filled in by that walk, so
 * get() fails and set() does nothing until registerAll() has run.
 */
package xyz.telleza.contraptionlights.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal config base. A subclass declares its values as typed fields and groups them
 * with the {@code category(...)} helper.
 */
public abstract class ConfigBase {

	@Nullable
	public ModConfigSpec specification;

	/**
	 * Holds Category records and CValue objects mixed together; registerAll() relies on this list
	 * keeping constructor call order, so a value belongs to the category declared just before it.
	 */
	private final List<Object> entries = new ArrayList<>();

	/** The config's name. */
	public abstract String getName();

	/**
	 * Categories never nest: each new one pops the previous. Example: category a, value x,
	 * category b, value y gives push a, define x, pop, push b, define y, pop. Values declared
	 * before any category stay at the root.
	 */
	public void registerAll(ModConfigSpec.Builder builder) {
		boolean open = false;

		for (Object e : entries) {
			if (e instanceof Category category) {
				if (open)
					builder.pop();
				// The comment goes in before push so the builder attaches it to the section rather
				// than to its first value.
				if (category.comment().length > 0)
					builder.comment(category.comment());
				builder.push(category.name());
				open = true;
			} else
				((CValue<?>) e).register(builder);
		}

		// Closes the last category, leaving the builder back at the level it started at.
		if (open)
			builder.pop();
	}

	/** Called when the config is loaded. */
	public void onLoad() {
	}

	/** Called when the config is reloaded. */
	public void onReload() {
	}

	/**
	 * Adds a flat section marker; the values created after it, up to the next marker, land inside
	 * it.
	 */
	protected void category(String name, String... comment) {
		entries.add(new Category(name, comment));
	}

	private record Category(String name, String[] comment) {
	}

	protected ConfigBool b(boolean defaultValue, String name, String... comment) {
		return new ConfigBool(name, defaultValue, comment);
	}

	protected ConfigInt i(int defaultValue, int min, int max, String name, String... comment) {
		return new ConfigInt(name, defaultValue, min, max, comment);
	}

	/**
	 * The float bounds and default widen to double in defineInRange, so ConfigFloat stores a
	 * Double.
	 */
	protected ConfigFloat f(float defaultValue, float min, float max, String name, String... comment) {
		return new ConfigFloat(name, defaultValue, min, max, comment);
	}

	protected <T extends Enum<T>> ConfigEnum<T> e(T defaultValue, String name, String... comment) {
		return new ConfigEnum<>(name, defaultValue, comment);
	}

	/**
	 * An inner class so the constructor can reach the enclosing config's entries list; creating a
	 * value is enough to register it with that config.
	 */
	public class CValue<V> {

		private final String name;
		private final Function<ModConfigSpec.Builder, ModConfigSpec.ConfigValue<V>> factory;
		@Nullable
		private ModConfigSpec.ConfigValue<V> value;

		CValue(String name, String[] comment, Function<ModConfigSpec.Builder, ModConfigSpec.ConfigValue<V>> factory) {
			this.name = name;
			// Wraps the factory so the comment is emitted directly before the define call, which
			// is the value the builder attaches a pending comment to.
			this.factory = builder -> {
				if (comment.length > 0)
					builder.comment(comment);
				return factory.apply(builder);
			};
			ConfigBase.this.entries.add(this);
		}

		void register(ModConfigSpec.Builder builder) {
			// Replaces the handle each time it runs, so a second registerAll() rebinds every value
			// to the newer spec.
			value = factory.apply(builder);
		}

		/**
		 * Throws IllegalStateException naming the setting when read before registerAll(), rather
		 * than returning a default.
		 */
		public V get() {
			if (value == null) {
				throw new IllegalStateException("Config value '" + name + "' read before it was registered");
			}
			return value.get();
		}

		/**
		 * Silently ignored before registration, unlike get().
		 */
		public void set(V newValue) {
			if (value != null)
				value.set(newValue);
		}

	}

	public class ConfigBool extends CValue<Boolean> {
		ConfigBool(String name, boolean def, String... comment) {
			super(name, comment, builder -> builder.define(name, def));
		}
	}

	public class ConfigInt extends CValue<Integer> {
		ConfigInt(String name, int def, int min, int max, String... comment) {
			super(name, comment, builder -> builder.defineInRange(name, def, min, max));
		}
	}

	public class ConfigFloat extends CValue<Double> {
		ConfigFloat(String name, float def, float min, float max, String... comment) {
			super(name, comment, builder -> builder.defineInRange(name, def, min, max));
		}

		/**
		 * Narrows the stored Double to float, losing precision beyond float range.
		 */
		public float getF() {
			return get().floatValue();
		}
	}

	public class ConfigEnum<T extends Enum<T>> extends CValue<T> {
		ConfigEnum(String name, T def, String... comment) {
			super(name, comment, builder -> builder.defineEnum(name, def));
		}
	}

}
