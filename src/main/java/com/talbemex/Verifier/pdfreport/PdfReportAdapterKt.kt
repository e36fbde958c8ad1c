package com.talbemex.Verifier.pdfreport
