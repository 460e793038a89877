/*
 * Holds the immutable settings for launching and supervising a child Java process: the java
 * command, an optional classpath, the main class, VM and main arguments, an initialization
 * timeout, a watchdog ping rate and two restart durations. Instances can only be made through the
 * nested Builder. Its setters check each value as it is given, and build() fills every value left
 * unset with the class defaults before calling the private constructor. JavaProcess reads the
 * command-line parts in the order command, classpath, VM args, main class, main args, and also
 * reads the initialization timeout and watchdog rate.
 */
package com.evrolia.lcm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.Objects;

import org.apache.log4j.Logger;

public class JavaProcessConfiguration {

	public static final Duration INITIALIZATION_TIME_OUT_DEFAULT = Duration.ofSeconds(1);
	public static final int WATCHDOG_PINGS_PER_MINUTE_DEFAULT = 60;
	public static final Duration MAX_RESTART_TIME_DEFAULT = Duration.ofSeconds(2);
	public static final Duration RESTART_BASE_TIME_OUT_DEFAULT = Duration.ofMillis(100);
	
	private final Duration initializationTimeOut;
	/**
	 * Always positive in a built instance, because build() replaces any value of 0 or less with
	 * the default of 60.
	 */
	private int watchdogPingsPerMinute;
	private final Duration maxRestartTime;
	private final Duration restartBaseTimeOut;
	private final String javaCommand;
	private final String classpath;
	private final String mainClassName;
	private final ImmutableList<String> vmArgs;
	private final ImmutableList<String> mainArgs;
	
	public static class Builder {
		private final static Logger logger = Logger.getLogger(Builder.class);
		
		private Duration initializationTimeOut;
		/**
		 * Zero marks "not set": the setter rejects values of 0 or less, so 0 can only remain here
		 * if the setter was never called.
		 */
		private int watchdogPingsPerMinute = 0;
		private Duration maxRestartTime;
		private Duration restartBaseTimeOut;
		private String javaCommand;
		private String classpath;
		private String mainClassName;
		private ImmutableList<String> vmArgs;
		private ImmutableList<String> mainArgs;
		
		/**
		 * Rejects 0 and negative values with IllegalArgumentException instead of falling back to
		 * the default, so callers who want the default must simply not call this.
		 */
		public Builder watchdogPingsPerMinute(int watchdogPingsPerMinute) {
			Preconditions.checkArgument(watchdogPingsPerMinute > 0, "The pings per minute for the watchdog should be higher than 0");
			this.watchdogPingsPerMinute = watchdogPingsPerMinute;
			
			return this;
		}
		
		public Builder initializationTimeOut(Duration initializationTimeOut) {
			Preconditions.checkNotNull(initializationTimeOut, "The initialization timeout cannot be null");
			this.initializationTimeOut = initializationTimeOut;
			
			return this;
		}
		
		public Builder maxRestartTime(Duration maxRestartTime) {
			Preconditions.checkNotNull(maxRestartTime, "The max restart time cannot be null");
			this.maxRestartTime = maxRestartTime;
			
			return this;
		}
		
		public Builder restartBaseTimeOut(Duration restartBaseTimeOut) {
			Preconditions.checkNotNull(restartBaseTimeOut, "The restart base time out cannot be null");
			this.restartBaseTimeOut = restartBaseTimeOut;
			
			return this;
		}

		/**
		 * A null or empty string fails immediately with IllegalArgumentException, so build() never
		 * sees an empty command.
		 */
		public Builder javaCommand(String javaCommand) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(javaCommand), "The java command cannot be null or empty");
			this.javaCommand = javaCommand;
			
			return this;
		}

		public Builder classpath(String classpath) {
			/* The class path may be null or empty; it is then left out of the
			 * command line.
			 */
			
			this.classpath = classpath;
			
			return this;
		}
		
		public Builder mainClassName(String mainClassName) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(mainClassName), "The main class name cannot be null or empty");
			this.mainClassName = mainClassName;
			
			return this;
		}

		/**
		 * Null is accepted here and turned into an empty list by build(); on the command line
		 * these arguments go before the main class name.
		 */
		public Builder vmArgs(ImmutableList<String> vmArgs) {
			this.vmArgs = vmArgs;
			
			return this;
		}

		public Builder mainArgs(ImmutableList<String> mainArgs) {
			this.mainArgs = mainArgs;
			
			return this;
		}

		/**
		 * The java command and main class must have been set, or checkNotNull throws
		 * NullPointerException. Defaults are written back into the builder's own fields, so later
		 * builds reuse them. For example, setting only those two fields yields a 1 s
		 * initialization timeout, 60 pings per minute, a 2 s max restart time, a 100 ms restart
		 * base timeout and empty argument lists.
		 */
		public JavaProcessConfiguration build() {
			Preconditions.checkNotNull(javaCommand);
			Preconditions.checkNotNull(mainClassName);
			
			if(initializationTimeOut == null) {
				initializationTimeOut = INITIALIZATION_TIME_OUT_DEFAULT;
			}

			if(watchdogPingsPerMinute <= 0) {
				watchdogPingsPerMinute = WATCHDOG_PINGS_PER_MINUTE_DEFAULT;
			}

			if(maxRestartTime == null) {
				maxRestartTime = MAX_RESTART_TIME_DEFAULT;
			}
			
			if(restartBaseTimeOut == null) {
				restartBaseTimeOut = RESTART_BASE_TIME_OUT_DEFAULT;
			}
			
			if(vmArgs == null) {
				vmArgs = ImmutableList.of();
			}
			
			if(mainArgs == null) {
				mainArgs = ImmutableList.of();
			}
			
			JavaProcessConfiguration config = new JavaProcessConfiguration(initializationTimeOut, watchdogPingsPerMinute, maxRestartTime, restartBaseTimeOut, javaCommand, classpath, mainClassName, vmArgs,
					mainArgs);
			
			logger.debug("Created configuration to run java process: " + config);
			
			return config;
		}
	}

	private JavaProcessConfiguration(Duration initializationTimeOut, int watchdogPingsPerMinute, Duration maxRestartTime, 
			Duration restartBaseTimeOut, String javaCommand, String classpath, String mainClassName, ImmutableList<String> vmArgs,
			ImmutableList<String> mainArgs) {
		super();
		this.initializationTimeOut = initializationTimeOut;
		this.watchdogPingsPerMinute = watchdogPingsPerMinute;
		this.maxRestartTime = maxRestartTime;
		this.restartBaseTimeOut = restartBaseTimeOut;
		this.javaCommand = javaCommand;
		this.classpath = classpath;
		this.mainClassName = mainClassName;
		this.vmArgs = vmArgs;
		this.mainArgs = mainArgs;
	}

	public Duration initializationTimeOut() {
		return initializationTimeOut;
	}

	public int watchdogPingsPerMinute() {
		return watchdogPingsPerMinute;
	}

	public Duration maxRestartTime() {
		return maxRestartTime;
	}
	public Duration restartBaseTimeOut() {
		return restartBaseTimeOut;
	}

	public String javaCommand() {
		return javaCommand;
	}

	public String classpath() {
		return classpath;
	}

	public String mainClassName() {
		return mainClassName;
	}

	public ImmutableList<String> vmArgs() {
		return vmArgs;
	}

	public ImmutableList<String> mainArgs() {
		return mainArgs;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		JavaProcessConfiguration other = (JavaProcessConfiguration) obj;
		// Every one of the nine fields must match. The int ping rate is boxed for Objects.equals,
		// and a null classpath only equals another null classpath.
		if (Objects.equals(this.initializationTimeOut, other.initializationTimeOut) && 
				Objects.equals(this.watchdogPingsPerMinute, other.watchdogPingsPerMinute) && 
				Objects.equals(this.maxRestartTime, other.maxRestartTime) 
				&& Objects.equals(this.restartBaseTimeOut, other.restartBaseTimeOut) 
				&& Objects.equals(this.javaCommand(), other.javaCommand()) &&
				Objects.equals(this.classpath, other.classpath) && Objects.equals(this.mainClassName(), other.mainClassName())
				&& Objects.equals(this.vmArgs(), other.vmArgs()) && Objects.equals(this.mainArgs(), other.mainArgs())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only a subset of the fields, leaving out the initialization timeout and ping
		// rate. This stays consistent with equals, because equal instances agree on every hashed
		// field.
		return Objects.hash(maxRestartTime, restartBaseTimeOut, 
				this.javaCommand(), classpath, this.mainClassName(), this.vmArgs(), this.mainArgs());
	}

	@Override
	public String toString() {
		// Used by build()'s debug log. A classpath that was never set prints as "null".
		return "JavaProcessConfiguration [initializationTimeOut=" + initializationTimeOut + ", watchdogPingsPerMinute=" + watchdogPingsPerMinute
				+ ", maxRestartTime=" + maxRestartTime + ", restartBaseTimeOut=" + restartBaseTimeOut + ", javaCommand=" + javaCommand + ", classpath="
				+ classpath + ", mainClassName=" + mainClassName + ", vmArgs=" + vmArgs + ", mainArgs=" + mainArgs + "]";
	}
}
