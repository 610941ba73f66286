package com.calletix.android;

import androidx.core.content.FileProvider;

//Stub class required for providing file Uri.
public class GenericFileProvider extends FileProvider {

}
