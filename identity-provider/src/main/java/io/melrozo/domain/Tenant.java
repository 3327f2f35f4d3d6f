package io.melrozo.domain;

/**
 * The tenant that a request belongs to.
 */
public class Tenant {
}
