/*
 * Announces a service's presence and withdraws it; implementations choose the means.
 */
package com.seltatro.rtvservice.syntrol.discovery;

public interface Publisher {
	void publish();

	void unpublish();
}
