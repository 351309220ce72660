package io.obrelia.synapse.event.handler
