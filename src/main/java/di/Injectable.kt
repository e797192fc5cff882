package di

/**
 * Marks a fragment whose dependencies FragmentInjector fills.
 */
interface Injectable
